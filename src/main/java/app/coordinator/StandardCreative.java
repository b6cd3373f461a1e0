/*
 * Turns one JSON notification payload into read-only fields in the constructor. Each key is read
 * once with a default for when it is absent, so the getters never touch the JSON again. Only
 * channelId can change afterwards, through setChannelId. Equality, hash code and toString all rest
 * on the source JSONObject, not on the parsed fields.
 */
package app.coordinator;

import app.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class StandardCreative {
    public final String accentColor;
    public final JSONArray actions;
    public final String bgColor;
    public final String bgColor2;
    public final String bgGif;
    public final String bigImageUrl;
    /**
     * The one field that is not final; it starts from the payload's "channelId" and may be
     * replaced later by setChannelId.
     */
    public String channelId;
    public final String deepLink;
    public final boolean headsUp;
    public final String imageUrl;
    /**
     * This snapshot is taken during construction, so later changes to the held json object do not
     * show up in this string.
     */
    public final String jsonString;
    public final String message;
    public final long notificationId;
    public final boolean poll;
    public final boolean pileUp;
    public final JSONObject qgPayload;
    public final String soundUrl;
    public final String subText;
    public final String textColor;
    public final String title;
    /**
     * The original payload, kept as the sole basis for equals, hashCode and toString.
     */
    public final JSONObject json;
    public final boolean q10CF;
    public final boolean resizeImage;
    public final boolean showTextOnly;
    public final boolean compatibleNetworkType;

    public StandardCreative(JSONObject jsonObject) {
        this.json = jsonObject;

        // Every opt call falls back to its second argument when the key is missing, so most string
        // fields end up as "" rather than null.
        this.channelId = jsonObject.optString("channelId", "");
        this.accentColor = jsonObject.optString("accentColor", "");
        this.pileUp = jsonObject.optBoolean("pileUp", false);
        // Title and message fall back to placeholder text instead of "", so a payload without them
        // still yields visible text.
        this.title = jsonObject.optString("title", "Empty title");
        this.message = jsonObject.optString("message", "Empty message");
        this.subText = jsonObject.optString("subText", "");
        this.headsUp = jsonObject.optBoolean("headsUp", false);
        this.bgColor = jsonObject.optString("bgColor", "");
        this.textColor = jsonObject.optString("textColor", "");
        this.imageUrl = jsonObject.optString("imageUrl", "");
        this.q10CF = jsonObject.optBoolean("q10CF", false);
        // This flag and "isCompatibleNetworkType" default to true, unlike the other flags; both
        // JSON keys differ in spelling from their field names.
        this.resizeImage = jsonObject.optBoolean("resize_image", true);
        this.showTextOnly = jsonObject.optBoolean("showTextOnly", false);
        // notificationId is -1 when the key is absent.
        this.notificationId = jsonObject.optLong("notificationId", -1L);
        this.deepLink = jsonObject.optString("deepLink", "");
        // actions and qgPayload are null when the key is missing or holds a value of another JSON
        // type, so callers must null-check them.
        this.actions = jsonObject.optJSONArray("actions");
        this.poll = jsonObject.optBoolean("poll", false);
        this.bigImageUrl = jsonObject.optString("bigImageUrl", "");
        this.compatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true);

        this.soundUrl = jsonObject.optString("soundUrl", "");
        this.qgPayload = jsonObject.optJSONObject("qgPayload");

        this.jsonString = jsonObject.toString();

        this.bgColor2 = jsonObject.optString("bgColor2", "");
        this.bgGif = jsonObject.optString("bgGif", "");
        // The whole payload is logged at info level on every construction.
        Logger.INSTANCE.info("jsonObject: %s", jsonObject);
    }

    public final String getAccentColor() {
        return this.accentColor;
    }

    /**
     * The value is stored as given, with no check, so null or "" is accepted.
     */
    public final void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public final JSONArray getActions() {
        return this.actions;
    }

    public final String getBgColor() {
        return this.bgColor;
    }

    public final String getBigImageUrl() {
        return this.bigImageUrl;
    }

    public final String getChannelId() {
        return this.channelId;
    }

    public final String getDeepLink() {
        return this.deepLink;
    }

    public final boolean isHeadsUp() {
        return this.headsUp;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StandardCreative)) {
            return false;
        }
        StandardCreative standardCreative = (StandardCreative) obj;
        if (!Intrinsics.areEqual(this.json, standardCreative.json)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        // json cannot be null here, because the constructor already dereferenced it.
        return this.json.hashCode();
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getMessage() {
        return this.message;
    }

    public final JSONObject getQgPayload() {
        return this.qgPayload;
    }

    public final long getNotificationId() {
        return this.notificationId;
    }

    public final boolean isPoll() {
        return this.poll;
    }

    public final boolean isQ10CF() {
        return this.q10CF;
    }

    public final String getJsonString() {
        return this.jsonString;
    }

    public final boolean isShowTextOnly() {
        return this.showTextOnly;
    }

    public final String getSoundUrl() {
        return this.soundUrl;
    }

    public final String getSubText() {
        return this.subText;
    }

    public final String getTextColor() {
        return this.textColor;
    }

    public final String getTitle() {
        return this.title;
    }
    @Override
    public String toString() {
        return "StandardCreative(jsonObject=" + this.json + ")";
    }

    public final boolean isResizeImage() {
        return this.resizeImage;
    }

    public final boolean isCompatibleNetworkType() {
        return this.compatibleNetworkType;
    }
}
