/*
 * Turns a push's click payload into a read-only view for click listeners, and turns that view back
 * into JSON. parse reads the top-level fields and copies the "qgPayload" entries into a HashMap,
 * which callers may edit through getData. toJson lets parse accept that payload as a JSONObject, a
 * Bundle or JSON text.
 */
package app.notification;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clicked push as handed to NotificationListener: its id, texts and deep link, the key/value data
 * of its "qgPayload" ({@link #getData()}, mutable so SDK-internal keys can be taken out) and the
 * raw click payload.
 */
public final class NotificationPayload {
    private final long notificationId;
    private final String title;
    private final String message;
    private final String deepLink;
    private final Map<String, Object> data;
    private final String rawData;

    private NotificationPayload(long notificationId, String title, String message, String deepLink,
                                Map<String, Object> data, String rawData) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.deepLink = deepLink;
        this.data = data;
        this.rawData = rawData;
    }

    /** Reads the click payload (the extras of the click intent as JSON). */
    public static NotificationPayload parse(JSONObject payload) throws JSONException {
        if (payload == null) {
            throw new JSONException("no notification payload");
        }
        // Stays null when "qgPayload" is absent or of another type, so getData() can return null
        // rather than an empty map.
        Map<String, Object> data = null;
        JSONObject qgPayload = toJson(payload.opt("qgPayload"));
        if (qgPayload != null) {
            data = new HashMap<>();
            Iterator<String> keys = qgPayload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are copied as stored, so nested objects stay JSONObject or JSONArray
                // instances shared with the payload.
                data.put(key, qgPayload.get(key));
            }
        }
        // A missing id becomes -1 and missing texts become null; rawData is the whole payload as
        // text, qgPayload included.
        return new NotificationPayload(
                payload.optLong("notificationId", -1L),
                payload.optString("title", null),
                payload.optString("message", null),
                payload.optString("deepLink", null),
                data,
                payload.toString()
        );
    }

    private static JSONObject toJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet()) {
                // wrap turns collections, arrays and boxed primitives into their JSON forms, so a
                // Bundle from the intent extras becomes a plain object.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
            return json;
        }
        // Text is parsed only when it starts with "{" after trimming, so "abc" gives null, while
        // malformed text such as "{x" throws out of parse.
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return new JSONObject((String) value);
        }
        return null;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getRawData() {
        return rawData;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Android's put with a null value removes the key, so null texts or a null data map
            // leave that key out of the result.
            json.put("notificationId", notificationId);
            json.put("title", title);
            json.put("message", message);
            json.put("deepLink", deepLink);
            json.put("qgPayload", data == null ? null : new JSONObject(data));
            json.put("rawData", rawData);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which none of these are.
        }
        return json;
    }

    @Override
    public String toString() {
        return "NotificationPayload(" + toJsonObject() + ")";
    }
}
