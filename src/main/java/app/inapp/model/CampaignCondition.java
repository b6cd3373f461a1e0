package app.inapp.model;

import app.inapp.util.Condition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The event a campaign (or a precondition) waits for: {"eventName", "operator": "and"|"or",
 * "params": [{"op", "param", "value"}]}. A missing object gives an empty event name, which
 * matches no event.
 */
public final class CampaignCondition {
    private final String eventName;
    private final String operator;
    private final List<Condition> params;

    public CampaignCondition(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        eventName = json.optString("eventName", "");
        operator = json.optString("operator", "");
        List<Condition> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("params");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new Condition(item));
                }
            }
        }
        params = Collections.unmodifiableList(list);
    }

    public String getEventName() {
        return eventName;
    }

    public String getOperator() {
        return operator;
    }

    public List<Condition> getParams() {
        return params;
    }

    // The same values under the record-style names InAppManager reads them by.

    public String eventName() { return eventName; }

    public String operator() { return operator; }

    public List<Condition> params() { return params; }
}
