/*
 * Builds a search request as a JSON object. It holds a "type" key carrying the ordinal of a
 * SearchQueryType, plus string search fields added by key.
 */
package net.lanrarex.mmremotefree.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchQuery {
    private JSONObject json = new JSONObject();

    public JSONObject getJson() throws JSONException {
        // With no type set, it defaults to Tracks, ordinal 0.
        if(!json.has("type"))
            json.put("type", SearchQueryType.Tracks.ordinal());

        return json;
    }

    public void addQuery(String key, String value) throws JSONException {
        json.put(key, value);
    }

    public void setType(SearchQueryType type) throws JSONException {
        json.put("type", type.ordinal());
    }

    @Override
    public String toString(){
        try {
            return getJson().toString();
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "Oops, crashed.";
        }
    }

    public static SearchQuery create(SearchQueryType type, String text) throws JSONException {
        SearchQuery query = new SearchQuery();
        query.setType(type);

        // create(Albums, "Blue") yields {"type":1,"album":"Blue"}; Artists searches the
        // "albumartist" field.
        switch(type){
            case Artists:
                query.addQuery("albumartist", text);
                break;
            case Albums:
                query.addQuery("album", text);
                break;
            default:
                // Only Artists and Albums are built here; every other type returns null, so
                // callers must check the result.
                return null;
        }

        return query;
    }
}
