/*
 * Base for criteria built from a row that already sits in an inflated TableLayout. The constructor
 * detaches that row from its parent, finds the comparison spinner by id and appends a remove
 * button. addQuery turns the spinner position into an operator suffix on the query key, and
 * availability is fixed to device 0.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;
import net.lanrarex.mmremotefree.models.SearchQuery;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QuantitySearchItem extends SearchItemBase {

    private Spinner spinner;

    public QuantitySearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption, TableRow row, int comId){
        super(query, caption);

        this.row = row;

        ((TableLayout)this.row.getParent()).removeView(this.row);

        spinner = row.findViewById(comId);

        this.row.addView(createRemoveButton(c, removed));
    }

    public void clear(){
        spinner.setSelection(0);
    }

    public void saveToSettings(JSONObject json) throws JSONException {
        super.saveToSettings(json);
        json.put("search_" + this.query + "_spinner", spinner.getSelectedItemPosition());
    }

    public void loadFromSettings(JSONObject json) throws JSONException {
        super.loadFromSettings(json);
        if(json.has("search_" + this.query + "_spinner")) spinner.setSelection(json.getInt("search_" + this.query + "_spinner"));
        else spinner.setSelection(0);
    }

    public void addQuery(SearchQuery search) throws JSONException {
        // The spinner positions must follow this order; for example, query "Year" with position 1
        // sends the key "YearLess". Unlike the base class, the value is sent even when it is
        // empty.
        String[] v = {"Larger","Less","Equal"};
        search.addQuery(query + v[spinner.getSelectedItemPosition()], getValue());
    }

    public boolean isAvailable(int deviceId){
        // Replaces the base class's per-device array, so only device 0 qualifies.
        return deviceId == 0;
    }

}
