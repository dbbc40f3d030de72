package net.lanrarex.mmremotefree.models;

import org.json.JSONArray;

/**
 * One row of a GetTrackDetails reply: [display name, value, field key].
 */
public class TrackDetail {
    private final String _name;
    private final String _value;

    public TrackDetail(JSONArray row) {
        _name = row.optString(0);
        _value = row.optString(1);
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }
}
