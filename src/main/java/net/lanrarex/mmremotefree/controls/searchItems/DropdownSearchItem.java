/*
 * Builds a table row with a caption label, a spinner over a fixed list of strings and a remove
 * button, and uses the selected string as the search value. The first entry (position 0) counts as
 * the default choice, which clear restores. Settings store the selected position under "search_i_"
 * plus the query key, in addition to the string value and the visibility entry written by
 * SearchItemBase.
 */
package net.lanrarex.mmremotefree.controls.searchItems;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DropdownSearchItem extends SearchItemBase{

    protected Spinner spinner;
    private String[] values;

    public DropdownSearchItem(Context c, ISearchItemRemovedListener removed, String query, String caption, boolean[] availableFor, String[] values)
    {
        super(query, caption, availableFor);

        // Creating the table row object:
        row = new TableRow(c);

        TextView textView = new TextView(c);
        textView.setText(caption + ":");
        row.addView(textView);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(c, R.layout.listitem_simple_1line, values);

        // Kept so getValue can map the spinner position back to the same string the adapter shows.
        this.values = values;

        spinner = new Spinner(c);
        TableRow.LayoutParams trlp = new TableRow.LayoutParams();
        trlp.height = TableRow.LayoutParams.WRAP_CONTENT;
        trlp.width = TableRow.LayoutParams.MATCH_PARENT;
        spinner.setLayoutParams(trlp);
        spinner.setAdapter(dataAdapter);
        row.addView(spinner);

        row.addView(createRemoveButton(c, removed));
    }

    public String getValue(){
        int i = spinner.getSelectedItemPosition();
        // The spinner reports a negative position when nothing is selected, so this returns a
        // marker string instead of indexing out of range.
        if(i < 0 || i >= values.length) return "[ERROR]";
        return values[i];
    }

    public boolean isEmptyOrDefault(){
        return spinner.getSelectedItemPosition() == 0;
    }

    public void clear(){
        spinner.setSelection(0);
    }

    public void saveToSettings(JSONObject json) throws JSONException {
        super.saveToSettings(json);
        json.put("search_i_" + this.query, spinner.getSelectedItemPosition());
    }

    public void loadFromSettings(JSONObject json) throws JSONException {
        super.loadFromSettings(json);
        // Resetting to position 0 when the key is missing keeps a selection from an earlier load
        // from carrying over.
        if(!json.has("search_i_" + this.query)) spinner.setSelection(0);
        else spinner.setSelection(json.getInt("search_i_" + this.query));
    }

}
