/*
 * Provides a free-text criterion that builds its own row: a caption label, an EditText that fills
 * the width, and a remove button. The typed text is both the query value and the saved setting.
 * Empty text is the default, which the base addQuery omits. The short constructor makes the item
 * available for device 0 only.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSearchItem extends SearchItemBase {

    protected EditText editText;

    public TextSearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption, boolean[] availableFor) {
        super(query, caption, availableFor);

        // Creating the table row object:
        row = new TableRow(c);

        TextView textView = new TextView(c);
        textView.setText(caption + ":");
        row.addView(textView);

        // Creating the textbox:
        editText = new EditText(c);
        TableRow.LayoutParams trlp = new TableRow.LayoutParams();
        trlp.height = TableRow.LayoutParams.WRAP_CONTENT;
        trlp.width = TableRow.LayoutParams.MATCH_PARENT;
        editText.setLayoutParams(trlp);
        // Selecting all text on focus lets the next typed term replace the old one.
        editText.setSelectAllOnFocus(true);
        row.addView(editText);

        // Creating the remove button:
        row.addView(createRemoveButton(c, removed));
   }

    public TextSearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption){
        // Only index 0 is true, so isAvailable is true for device 0 only.
        this(c, removed, query, caption, new boolean[]{true, false, false, false, false, false});
    }

    public String getValue(){
        return editText.getText().toString();
    }

    public boolean isEmptyOrDefault(){
        // Whitespace counts as content; only zero length is empty.
        return editText.length() < 1;
    }

    public void clear(){
        editText.setText("");
    }

    public void saveToSettings(JSONObject json) throws JSONException {
        super.saveToSettings(json);
        // Same key and value that the base class has already written.
        json.put("search_" + this.query, getValue());
    }

    public void loadFromSettings(JSONObject json) throws JSONException {
        super.loadFromSettings(json);
        // When the key is missing, the existing text is left in place.
        if(json.has("search_" + this.query)) editText.setText(json.getString("search_" + this.query));
    }

}
