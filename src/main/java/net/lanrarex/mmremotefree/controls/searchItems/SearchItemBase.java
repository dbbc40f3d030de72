/*
 * Holds the state shared by search criteria rows: query key, title, per-device availability, a
 * visibility flag and the row that subclasses build. The remove button marks the item hidden,
 * detaches its row and notifies the listener. Persistence writes the value and the visibility
 * under keys derived from the query, and subclasses call super and then add their own keys.
 * addQuery skips empty values.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.interfaces.ISearchItem;
import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;
import net.lanrarex.mmremotefree.models.SearchQuery;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchItemBase implements ISearchItem {

    /**
     * Indexed by device id; isAvailable reads it.
     */
    private boolean[] availableFor;

    protected TableRow row;
    /**
     * Only a flag here; removal detaches the row, and nothing in this class adds it to a layout.
     */
    protected boolean visible = false;

    protected String query, title;

    public SearchItemBase(String query, String title, boolean[] availableFor) {
        this.query = query;
        this.title = title;
        this.availableFor = availableFor;
    }

    public SearchItemBase(String query, String title){
        // Six true entries, so any device id from 0 to 5 is available.
        this(query, title, new boolean[]{true, true, true, true, true, true});
    }

    protected View createRemoveButton(Context c, final ISearchItemRemovedListener removed){

        ImageButton button = new ImageButton(c);
        TableRow.LayoutParams trlp = new TableRow.LayoutParams();
        trlp.height = TableRow.LayoutParams.MATCH_PARENT;
        trlp.width = TableRow.LayoutParams.MATCH_PARENT;
        button.setLayoutParams(trlp);
        button.setImageResource(R.drawable.general_remove);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription("Remove");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The item is marked hidden before the row is detached, so the listener sees the
            // hidden state. The row must still be in a TableLayout when the button is clicked.
            setVisible(false);
            ((TableLayout)row.getParent()).removeView(row);
            // The listener is optional.
            if(removed != null) removed.onSearchItemRemoved(SearchItemBase.this);
            }
        });

        return button;
    }

    public boolean isAvailable(int deviceId){
        // A null array or an id out of range means unavailable; for example, id 6 against the
        // default six-entry array gives false.
        if(availableFor == null || deviceId < 0 || deviceId >= availableFor.length) return false;
        return availableFor[deviceId];
    }

    @Override
    public TableRow getRow(){
        return this.row;
    }

    @Override
    public String getQuery(){
        return this.query;
    }

    @Override
    public void saveToSettings(JSONObject json) throws JSONException {
        // getValue is resolved in the subclass; for query "Title" the keys are "search_Title" and
        // "search_Title_visible".
        json.put("search_" + this.query, getValue());
        json.put("search_" + this.query + "_visible", this.visible);
    }

    @Override
    public void loadFromSettings(JSONObject json) throws JSONException {
        // An item with no saved flag starts hidden.
        if(json.has("search_" + this.query + "_visible")) setVisible(json.getBoolean("search_" + this.query + "_visible"));
        else setVisible(false);
    }

    @Override
    public void addQuery(SearchQuery search) throws JSONException {
        // An empty string means no criterion, so nothing is added.
        if(getValue().equals("")) return;

        search.addQuery(query, getValue());
    }

    @Override
    public boolean isVisible(){
        return visible;
    }

    @Override
    public void setVisible(boolean visible){
        this.visible = visible;
    }

    @Override
    public String getTitle() {
        return title;
    }

}
