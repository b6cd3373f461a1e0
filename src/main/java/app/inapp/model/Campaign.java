/*
 * Parses one campaign object once, in the private constructor, into final targeting and content
 * fields plus mutable display state, and keeps the received object for rebuilding later. Every key
 * read here is optional and falls back to a default or to null. Display state changes through the
 * setters and the live history list. It is persisted only when toJson writes it over a copy of the
 * received object, and clone runs that round trip to get an independent campaign. Identity is the
 * notification id alone, while isSameContent also compares what a view renders.
 */
package app.inapp.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One in-app campaign as received from the user server under "inapp", together with its display
 * state (history, closed, closeForever, topMargin, anchor, expanded, deepLink). toJson writes the
 * received JSON back with the display state, and fromJson reads that form, so a campaign survives
 * the stored history ("campaignIdentifier") unchanged.
 */
public final class Campaign {
    private final JSONObject json;

    private final long notificationId;
    private final int type;
    private final long startTime;
    private final long endTime;
    private final boolean showOnce;
    private final int maxTimes;
    private final int dailyCap;
    private final long intervalMinutes;
    private final int totalCap;
    private final int delaySeconds;
    private final CampaignCondition condition;
    private final Precondition precondition;

    private final String iconUrl;
    private final String message;
    private final String disclosure;
    private final boolean disclosureEnabled;
    private final boolean closeButton;
    private final boolean messageCloseButton;
    private final boolean overlay;
    private final boolean closeOnCollapse;
    private final boolean closeOnAction;
    private final String html;
    private final CreativeContent creative;
    private final Object creativeConfig;
    private final CreativeStudio creativeStudio;

    private final String image;
    private final String title;
    private final String text;
    private final Map<String, Object> payload;

    // display state
    private final List<Long> history = new ArrayList<>();
    /**
     * Display state is read back from the same keys toJson writes, and each is false, 0, null or
     * empty when its key is absent.
     */
    private boolean closed;
    private boolean closeForever;
    private float topMargin;
    private String anchor;
    private boolean expanded;
    private String deepLink;

    private Campaign(JSONObject json) {
        this.json = json;
        // No key is required: a missing notificationId or type reads as -1, and a present but
        // non-numeric value falls back the same way.
        notificationId = json.optLong("notificationId", -1L);
        type = json.optInt("type", -1);
        startTime = json.optLong("startTime", 0L);
        // A missing endTime becomes Long.MAX_VALUE, which is later than any epoch time, and a
        // missing startTime is 0.
        endTime = json.optLong("endTime", Long.MAX_VALUE);
        showOnce = json.optBoolean("showOnce", false);
        maxTimes = json.optInt("maxTimes", -1);
        dailyCap = json.optInt("dailyCap", 0);
        intervalMinutes = json.optLong("intervalMinutes", 0L);
        totalCap = json.optInt("totalCap", 0);
        delaySeconds = json.optInt("delaySeconds", 0);
        // The condition is built even when its key is absent, so getCondition is never null, while
        // precondition, creative and creativeStudio are null when their keys are missing or not
        // objects.
        condition = new CampaignCondition(json.optJSONObject("condition"));
        JSONObject preconditionJson = json.optJSONObject("precondition");
        precondition = preconditionJson == null ? null : new Precondition(preconditionJson);

        iconUrl = json.optString("iconUrl", "");
        message = json.optString("message", "");
        disclosure = json.optString("disclosure", "");
        disclosureEnabled = json.optBoolean("disclosureEnabled", false);
        closeButton = json.optBoolean("closeButton", false);
        messageCloseButton = json.optBoolean("messageCloseButton", false);
        overlay = json.optBoolean("overlay", false);
        closeOnCollapse = json.optBoolean("closeOnCollapse", false);
        closeOnAction = json.optBoolean("closeOnAction", false);
        html = json.optString("html", "");
        JSONObject creativeJson = json.optJSONObject("creative");
        creative = creativeJson == null ? null : new CreativeContent(creativeJson);
        // opt keeps whatever JSON type is there (object, array, string or number), or null when
        // the key is absent.
        creativeConfig = json.opt("creativeConfig");
        JSONObject studioJson = json.optJSONObject("creativeStudio");
        creativeStudio = studioJson == null ? null : new CreativeStudio(studioJson);

        image = json.optString("image", "");
        title = json.optString("title", "");
        text = json.optString("text", "");
        JSONObject payloadJson = json.optJSONObject("qgPayload");
        payload = payloadJson == null ? null : toMap(payloadJson);

        JSONArray historyJson = json.optJSONArray("history");
        if (historyJson != null) {
            // An entry that is not a number reads as 0 and is still added, so the list keeps the
            // array's length.
            for (int i = 0; i < historyJson.length(); i++) {
                history.add(historyJson.optLong(i));
            }
        }
        closed = json.optBoolean("closed", false);
        closeForever = json.optBoolean("closeForever", false);
        topMargin = (float) json.optDouble("topMargin", 0.0);
        // A null anchor is left out of toJson's output, because put with null removes the key, so
        // it reads back here as null.
        anchor = json.has("anchor") ? json.optString("anchor") : null;
        expanded = json.optBoolean("expanded", false);
        // This defaults to an empty string, but setDeepLink may store null, which toJson then
        // drops just as it does a null anchor.
        deepLink = json.optString("deepLink", "");
    }

    public static Campaign fromJson(JSONObject json) {
        // The object is stored as passed, not copied, and a missing or wrongly typed key is read
        // as its default rather than raising an error.
        return new Campaign(json);
    }

    /**
     * The received JSON with the current display state written over it.
     */
    public JSONObject toJson() {
        try {
            // Reparsing the text gives a deep copy, so the result can be changed freely, and the
            // display keys below overwrite any same-named keys from the received JSON.
            JSONObject result = new JSONObject(json.toString());
            result.put("history", new JSONArray(history));
            result.put("closed", closed);
            result.put("closeForever", closeForever);
            // The margin is widened to double: 0.1f is written as 0.10000000149011612, which the
            // constructor's float cast turns back into 0.1f, so the margin survives the round
            // trip.
            result.put("topMargin", (double) topMargin);
            result.put("anchor", anchor);
            result.put("expanded", expanded);
            result.put("deepLink", deepLink);
            return result;
        } catch (JSONException e) {
            // Only a non-finite topMargin can fail here.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Campaign clone() {
        // The copy goes through toJson, so it has its own history list and parsed parts and
        // carries the current display state.
        return fromJson(toJson());
    }

    /**
     * Same campaign: both present with the same notification id.
     */
    public static boolean equal(Campaign first, Campaign second) {
        // Content is not compared, and two nulls do not count as equal.
        return first != null && second != null && first.notificationId == second.notificationId;
    }

    /**
     * Same campaign with the same content, so a view already loaded with one can show the other.
     */
    public static boolean isSameContent(Campaign first, Campaign second) {
        if (!equal(first, second)) {
            return false;
        }
        // html is compared directly and the other three by the text of their raw JSON;
        // String.valueOf(null) is "null", so two campaigns that both lack "creative" still match
        // on it.
        return Objects.equals(first.html, second.html)
                && Objects.equals(String.valueOf(first.json.opt("creative")), String.valueOf(second.json.opt("creative")))
                && Objects.equals(String.valueOf(first.creativeConfig), String.valueOf(second.creativeConfig))
                && Objects.equals(String.valueOf(first.json.opt("creativeStudio")), String.valueOf(second.json.opt("creativeStudio")));
    }

    /**
     * Reads top-level keys only, in iteration order; values stay org.json values, so a nested
     * object is a JSONObject and an explicit null is JSONObject.NULL, not null.
     */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isShowOnce() {
        return showOnce;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public int getDailyCap() {
        return dailyCap;
    }

    public long getIntervalMinutes() {
        return intervalMinutes;
    }

    public int getTotalCap() {
        return totalCap;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public CampaignCondition getCondition() {
        return condition;
    }

    public Precondition getPrecondition() {
        return precondition;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getDisclosure() {
        return disclosure;
    }

    public boolean isDisclosureEnabled() {
        return disclosureEnabled;
    }

    public boolean hasCloseButton() {
        return closeButton;
    }

    public boolean hasMessageCloseButton() {
        return messageCloseButton;
    }

    public boolean hasOverlay() {
        return overlay;
    }

    public boolean isCloseOnCollapse() {
        return closeOnCollapse;
    }

    public boolean isCloseOnAction() {
        return closeOnAction;
    }

    public String getHtml() {
        return html;
    }

    public CreativeContent getCreative() {
        return creative;
    }

    public Object getCreativeConfig() {
        return creativeConfig;
    }

    public CreativeStudio getCreativeStudio() {
        return creativeStudio;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * Display times in epoch milliseconds, oldest first. Callers change it in place.
     */
    public List<Long> getHistory() {
        // toJson serializes whatever the list holds at the time it is called, and clone copies it.
        return history;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isCloseForever() {
        return closeForever;
    }

    public void setCloseForever(boolean closeForever) {
        this.closeForever = closeForever;
    }

    public float getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
    }

    /**
     * "topLeft" or "topRight", the side the badge was last dragged to; null until then.
     */
    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Pairs with isExpanded; the value is persisted only when toJson is next called.
     */
    public void setExpandStatus(boolean expanded) {
        this.expanded = expanded;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    @Override
    public String toString() {
        // Shows only the id and type, so a log names the campaign without its content.
        return "Campaign(" + notificationId + ", type=" + type + ")";
    }

    // The same values under the record-style names InAppManager reads them by.

    public long id() { return notificationId; }

    public long notificationId() { return notificationId; }

    public int type() { return type; }

    public long startTime() { return startTime; }

    public long endTime() { return endTime; }

    public boolean showOnce() { return showOnce; }

    /**
     * This is the record-style alias of isClosed; there is no separate close-once field.
     */
    public boolean closeOnce() { return closed; }

    public boolean closeForever() { return closeForever; }

    public int maxTimes() { return maxTimes; }

    public List<Long> history() { return history; }

    public CampaignCondition condition() { return condition; }

    public Precondition precondition() { return precondition; }

    public int dailyCap() { return dailyCap; }

    public long intervalMinutes() { return intervalMinutes; }

    public int totalCap() { return totalCap; }

    public int delaySeconds() { return delaySeconds; }

    /**
     * Gives the "iconUrl" value, not the "image" one.
     */
    public String imageUrl() { return iconUrl; }

    public float topMargin() { return topMargin; }

    public String anchor() { return anchor; }
}
