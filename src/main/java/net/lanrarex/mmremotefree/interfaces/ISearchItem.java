/*
 * Contract for one search entry that owns a TableRow, adds itself to a SearchQuery, saves and
 * loads its state through a JSON settings object, and reports its visibility, its availability for
 * a given field count, and whether it is empty or default.
 */
package net.lanrarex.mmremotefree.interfaces;

import android.widget.TableRow;

import net.lanrarex.mmremotefree.models.SearchQuery;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISearchItem
{
    void addQuery(SearchQuery query) throws JSONException;

    void loadFromSettings(JSONObject item) throws JSONException;

    void saveToSettings(JSONObject item) throws JSONException;

    boolean isAvailable(int fieldCount);

    boolean isVisible();

    void setVisible(boolean visible);

    void clear();

    String getTitle();

    boolean isEmptyOrDefault();

    TableRow getRow();

    String getValue();

    String getQuery();
}
