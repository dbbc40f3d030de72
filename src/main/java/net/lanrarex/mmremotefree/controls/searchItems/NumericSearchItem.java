/*
 * Pairs the comparison spinner managed by QuantitySearchItem with a text field from the same
 * layout-provided row, and uses the field's text as the value. The text is saved under "search_"
 * plus the query key, and clearing empties it after resetting the spinner.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.widget.EditText;
import android.widget.TableRow;

import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericSearchItem extends QuantitySearchItem {

    private EditText text;

    public NumericSearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption, TableRow row, int comId, int textId){
        super(c, removed, query, caption, row, comId);

        // textId must name an EditText inside row; the lookup happens after super has detached the
        // row and appended the remove button.
        text = row.findViewById(textId);
    }

    public String getValue(){
        return text.getText().toString();
    }

    public boolean isEmptyOrDefault(){
        return text.length() < 1;
    }

    public void clear(){
        super.clear();

        text.setText("");
    }

    public void saveToSettings(JSONObject json) throws JSONException {
        super.saveToSettings(json);
        // Writes the same key and value that SearchItemBase.saveToSettings has already written.
        json.put("search_" + this.query, getValue());
    }

    public void loadFromSettings(JSONObject json) throws JSONException {
        super.loadFromSettings(json);
        // When the key is missing, the text is left as it is, whereas the spinner is reset by the
        // superclass.
        if(json.has("search_" + this.query)) text.setText(json.getString("search_" + this.query));
    }

}
