package app.inapp.model;

import org.json.JSONObject;

/**
 * One received campaign entry: the raw JSON as sent and the campaign read from it.
 */
public final class CampaignRecord {
    private final JSONObject json;
    private final Campaign campaign;

    public CampaignRecord(JSONObject json) {
        this.json = json;
        this.campaign = Campaign.fromJson(json);
    }

    public Campaign getCampaign() {
        return campaign;
    }

    // The same values under the record-style names InAppManager reads them by.

    public Campaign campaign() { return campaign; }

    public long notificationId() { return campaign.getNotificationId(); }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
