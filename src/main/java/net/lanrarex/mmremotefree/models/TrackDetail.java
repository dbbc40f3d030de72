package net.lanrarex.mmremotefree.models;

import org.json.JSONArray;

/**
 * One row of a GetTrackDetails reply: [field id, display name, value].
 */
public class TrackDetail {
    private final String _name;
    private final String _value;

    public TrackDetail(JSONArray row) {
        _name = row.optString(1);
        _value = row.optString(2);
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }
}
