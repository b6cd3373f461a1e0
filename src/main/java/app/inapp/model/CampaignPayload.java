package app.inapp.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "inapp" object of a user-server answer: {"campaigns": [campaign, ...]}, in priority order.
 */
public final class CampaignPayload {
    private final List<CampaignRecord> records;

    private CampaignPayload(List<CampaignRecord> records) {
        this.records = records;
    }

    /**
     * Entries that are not JSON objects are left out; every object becomes a record, checked by
     * the caller.
     */
    public static CampaignPayload parse(JSONObject json) {
        List<CampaignRecord> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("campaigns");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new CampaignRecord(item));
                }
            }
        }
        return new CampaignPayload(Collections.unmodifiableList(list));
    }

    public List<CampaignRecord> getRecords() {
        return records;
    }

    /** getRecords under the name InAppManager reads it by. */
    public List<CampaignRecord> campaigns() { return records; }
}
