package coordinator;

import android.content.Context;

import app.coordinator.SdkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pushes the SDK keeps in its preferences: the stored notifications the app can read back
 * (oldest first, at most "maxNumStoredNotifications"), and which notification runs have been
 * presented already, so a redelivered push is not shown twice.
 */
public final class NotificationStore {
    private static final String KEY_STORED = "storedNotifications";
    private static final String KEY_PRESENTED = "presentedNotifications";
    private static final long DEFAULT_MAX_STORED = 10L;
    private static final int MAX_PRESENTED = 100;

    private NotificationStore() {
    }

    /** Stores the push, replacing an earlier copy with the same notificationId. */
    public static synchronized void save(Context context, JSONObject notification) throws JSONException {
        JSONArray stored = load(context, KEY_STORED);
        long nid = notification.optLong("notificationId", -1L);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item != null && item.optLong("notificationId", -2L) != nid) {
                updated.put(item);
            }
        }
        updated.put(new JSONObject(notification.toString()));
        long max = SdkHelper.getLongPreference(context, "maxNumStoredNotifications", DEFAULT_MAX_STORED);
        SdkHelper.setStringPreference(KEY_STORED, tail(updated, (int) Math.max(max, 0L)).toString(), context);
    }

    public static synchronized String getStoredNotificationString(Context context) {
        return load(context, KEY_STORED).toString();
    }

    /** Removes the stored push at this index; an index out of range changes nothing. */
    public static synchronized void remove(Context context, int index) {
        JSONArray stored = load(context, KEY_STORED);
        if (index < 0 || index >= stored.length()) {
            return;
        }
        stored.remove(index);
        SdkHelper.setStringPreference(KEY_STORED, stored.toString(), context);
    }

    /** Deletes every stored push. */
    public static synchronized void clear(Context context) {
        SdkHelper.setStringPreference(KEY_STORED, new JSONArray().toString(), context);
    }

    public static synchronized boolean isPresenting(Context context, long notificationId, long rno) {
        JSONArray presented = load(context, KEY_PRESENTED);
        String key = notificationId + ":" + rno;
        for (int i = 0; i < presented.length(); i++) {
            if (key.equals(presented.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void markPresenting(Context context, long notificationId, long rno) {
        JSONArray presented = load(context, KEY_PRESENTED);
        presented.put(notificationId + ":" + rno);
        SdkHelper.setStringPreference(KEY_PRESENTED, tail(presented, MAX_PRESENTED).toString(), context);
    }

    private static JSONArray load(Context context, String key) {
        String json = SdkHelper.getStringPreferenceOrDefault(context, key, "[]");
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The last max entries. */
    private static JSONArray tail(JSONArray array, int max) {
        JSONArray result = new JSONArray();
        for (int i = Math.max(0, array.length() - max); i < array.length(); i++) {
            result.put(array.opt(i));
        }
        return result;
    }
}
