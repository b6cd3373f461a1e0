package app.inapp.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audience rule of a campaign over the device's own logged events: {"period": days,
 * "operator": "and"|"or", "conditions": [campaign conditions]}. Only events logged within the
 * last period count.
 */
public final class Precondition {
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final long periodDays;
    private final String operator;
    private final List<CampaignCondition> conditions;

    public Precondition(JSONObject json) {
        periodDays = json.optLong("period", 0L);
        operator = json.optString("operator", "and");
        List<CampaignCondition> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("conditions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new CampaignCondition(item));
                }
            }
        }
        conditions = Collections.unmodifiableList(list);
    }

    /**
     * The period in milliseconds; 7 days give 604800000.
     */
    public long getPeriodMillis() {
        return periodDays * DAY_MILLIS;
    }

    public String getOperator() {
        return operator;
    }

    public List<CampaignCondition> getConditions() {
        return conditions;
    }
}
