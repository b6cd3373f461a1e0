/*
 * Keeps a process-wide, insertion-ordered map of inbox messages keyed by notification id, and
 * persists it as a JSON string under the "AIQ_INBOX" preference. A fetch is posted to a single
 * background looper thread. It reads the app id and server endpoint, downloads the response, and
 * passes it to push amplification. It then turns campaigns of the inbox type from the response's
 * "inapp" object into messages. These go to replaceInboxes, which keeps entries inside their time
 * window, carries over earlier statuses and saves. loadInboxes restores the map from storage with
 * the same time-window and record-limit filtering. Each method here that changes the map holds its
 * monitor while doing so.
 */
package app.inbox;

import app.coordinator.InAppManager;
import app.coordinator.PushAmplification;
import app.coordinator.SdkHelper;
import app.coordinator.UserServer;

import app.inapp.model.Campaign;
import app.inapp.model.CampaignPayload;
import app.inapp.model.CampaignRecord;

import app.prefs.PreferenceStore;

import app.log.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;

import app.coordinator.SdkCoordinator;

/**
 * Model class representing an individual in-app inbox message.
 */
public class InboxMessage {

    /**
     * Statuses are stored by name in toJson and read back with valueOf in loadInboxes, so renaming
     * a constant makes stored entries with the old name fail to load and be skipped.
     */
    public enum Status {
        UNREAD, READ, DELETED;

        /**
         * Builds a new array on each call, so a caller that changes it affects no one else.
         */
        public static Status[] allValues() {
            return new Status[]{UNREAD, READ, DELETED};
        }
    }

    /**
     * The campaign notification id.
     */
    public final String notificationId;

    /**
     * Image of the message.
     */
    public final String image;

    /**
     * Deep link URL of the message.
     */
    public final String deepLink;

    /**
     * The notification title.
     */
    public final String title;

    /**
     * The notification text.
     */
    public final String text;

    /**
     * The additional json payload of the notification.
     */
    public final JSONObject qgPayload;

    /**
     * The inbox campaign start time in seconds
     */
    public final long startTime;

    /**
     * The inbox campaign end time in seconds
     */
    public final long endTime;

    /**
     * The inbox status.
     */
    public Status status;

    /**
     * Inbox storage
     */
    public final static Map<String, InboxMessage> inboxes = new LinkedHashMap<>();

    /**
     * Shared store for the record limit and server endpoint; it stays null until setStorage,
     * initStorage or the first fetch creates one, and getRecordLimit falls back to 50 while it is
     * null.
     */
    public static PreferenceStore storage;

    /**
     * Handler and thread are created lazily by fetchInBackground; with one looper thread, posted
     * fetch tasks run one at a time in the order they were posted.
     */
    public static Handler fetchHandler;

    public static HandlerThread fetchThread;

    public InboxMessage(String notificationId,
                        String image,
                        String deepLink,
                        String title,
                        String text,
                        JSONObject qgPayload,
                        long startTime,
                        long endTime) {
        this.notificationId = notificationId;
        this.image = image;
        this.deepLink = deepLink;
        this.title = title;
        this.text = text;
        this.qgPayload = qgPayload;
        this.startTime = startTime;
        this.endTime = endTime;
        // Every new message starts unread; loadInboxes and replaceInboxes overwrite this
        // afterwards with a stored or earlier status.
        this.status = Status.UNREAD;
    }

    public static PreferenceStore getStorage() {
        return storage;
    }

    public static PreferenceStore setStorage(PreferenceStore store) {
        return storage = store;
    }

    /**
     * Only memory is cleared; the saved JSON stays until the next saveInboxes, so a later
     * loadInboxes brings the entries back.
     */
    public static void clearInboxes() {
        synchronized (inboxes) {
            inboxes.clear();
        }
    }


    public static InboxMessage fromCampaign(Campaign campaign) {
        // The id becomes a decimal string, the same form the fetch loop uses as the map key, so
        // the key and notificationId match.
        String notificationId = Long.toString(campaign.getNotificationId());
        String image = campaign.getImage();
        String url = campaign.getDeepLink();
        String title = campaign.getTitle();
        String text = campaign.getText();
        // qgPayload stays null when the campaign carries no payload.
        JSONObject qgPayload = null;
        if (campaign.getPayload() != null) {
            qgPayload = new JSONObject(campaign.getPayload());
        }
        long startTime = campaign.getStartTime();
        long endTime = campaign.getEndTime();
        return new InboxMessage(notificationId, image, url, title, text, qgPayload, startTime, endTime);
    }

    public static void fetchInBackground(Context context, final SdkDelegate callback) {
        if (fetchThread == null) {
            fetchThread = new HandlerThread("InboxFetcher");
        }
        // A thread that was never started is started here; the handler is rebuilt when it is
        // missing or bound to a different looper, for example after fetchThread was replaced.
        if (!fetchThread.isAlive()) {
            fetchThread.start();
        }
        if (fetchHandler == null || fetchHandler.getLooper() != fetchThread.getLooper()) {
            fetchHandler = new Handler(fetchThread.getLooper());
        }

        // Only the application context goes into the queued task, so a pending fetch does not hold
        // on to a shorter-lived context such as an activity.
        InboxFetchTask task = new InboxFetchTask(context.getApplicationContext(), callback);
        fetchHandler.post(task);
    }

    /**
     * Posted runnable doing one fetch. Besides onStart and onStop, it calls onEvent only after the
     * inbox map has been replaced and saved; a response with no "inapp" object returns with
     * neither onEvent nor onError.
     */
    public static class InboxFetchTask implements Runnable {

        public final Context context;
        public final SdkDelegate callback;

        public InboxFetchTask(Context context, SdkDelegate callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            Logger.d("start fetch inbox");

            // onStart is called before any work and onStop in the outer finally, so every run
            // emits both, including early returns and failures.
            callback.onStart();

            try {
                // Get required data
                String appId = SdkHelper.getSdkPreferences(context).getString("appId", "");
                String userId = Long.toString(SdkHelper.getOrCreateUserId(context));

                // A missing app id reports AppIdNotSet before any network work; the outer finally
                // still sends onStop.
                if (appId.isEmpty()) {
                    Logger.d("fetchInboxMessages: cannot find appId");
                    callback.onError(ErrorCode.AppIdNotSet, null, null);
                    return;
                }

                HttpURLConnection connection = null;
                InputStream inputStream = null;
                BufferedReader reader = null;

                try {
                    // Creates the shared store from the task's application context if none exists
                    // yet; getRecordLimit then reads its limit instead of the default.
                    if (getStorage() == null) {
                        setStorage(new PreferenceStore(context));
                    }

                    String endpoint = getStorage().getUserServerEndpoint();
                    if (endpoint == null) {
                        Logger.d("fetchInboxMessages: no user server endpoint");
                        callback.onError(ErrorCode.InvalidEndpoint, null, null);
                        return;
                    }

                    // Build the inbox request URL
                    String inboxUrl = UserServer.buildUrl(context, getStorage(), endpoint, true, false,
                            PushAmplification.requestParams, false);
                    Logger.d("fetch inbox: %s", inboxUrl);

                    // Open connection
                    URL url = new URL(inboxUrl);
                    // HttpURLConnection defaults to GET, and getResponseCode below waits for the
                    // response status.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // Read response
                    int responseCode = connection.getResponseCode();
                    // Any status other than 200, including other 2xx codes, is mapped through
                    // ErrorCode.fromCode and no body is read.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Logger.d("fetch inbox failed: %d", responseCode);
                        callback.onError(ErrorCode.fromCode(responseCode), null, null);
                    } else {
                        StringBuilder responseBuilder = new StringBuilder();
                        inputStream = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        // readLine drops line endings, so a newline is appended to keep lines
                        // apart; the JSON parser treats it as whitespace.
                        while ((line = reader.readLine()) != null) {
                            responseBuilder.append(line).append("\n");
                        }

                        // Parse response and store
                        JSONObject response = new JSONObject(responseBuilder.toString());

                        // Push amplification failures are only logged, so inbox parsing still runs
                        // on the same response.
                        try {
                            PushAmplification.process(context, response);
                        } catch (Throwable t) {
                            Logger.e(t, "Exception in processing push amplification");
                        }

                        JSONObject json = response.optJSONObject("inapp");

                        if (json != null) {
                            List<CampaignRecord> records = CampaignPayload.parse(json).getRecords();
                            Map<String, InboxMessage> inboxes = new LinkedHashMap<>();

                            // Stops at the end of the records or when the new map reaches the
                            // record limit; non-inbox campaigns are skipped without counting. With
                            // a limit of 2 and records [inbox A, other B, inbox C, inbox D], A and
                            // C are kept and the loop ends before D. A repeated notification id
                            // replaces the value but keeps its first position.
                            for (int i = 0; i < records.size() && inboxes.size() < getRecordLimit(); i++) {
                                CampaignRecord record = records.get(i);
                                Campaign campaign = record.getCampaign();
                                if (campaign.getType() == InAppManager.CampaignType.Inbox.getId()) {
                                    String notificationId = Long.toString(campaign.getNotificationId());
                                    inboxes.put(notificationId, InboxMessage.fromCampaign(record.getCampaign()));
                                }
                            }
                            // replaceInboxes filters again by time window, so fewer than the
                            // collected messages may end up stored.
                            replaceInboxes(context, inboxes);
                            callback.onEvent(null);
                        } else {
                            // Without an "inapp" object the current inboxes, in memory and saved,
                            // are left as they were.
                            return;
                        }
                    }
                } catch (Throwable t) {
                    // Catches anything thrown above, including from the callbacks, reports it
                    // through the coordinator, then calls onError with Unknown and the throwable's
                    // message.
                    Logger.exception(t, "Exception in fetch/add Inbox campaigns");
                    SdkCoordinator.getInstance(context).trackException(SdkHelper.buildErrorJson(context, new Exception("Exception in fetch/add Inbox campaigns.", t)));
                    callback.onError(ErrorCode.Unknown, t.getMessage(), t);
                } finally {
                    // Runs on every path out of the inner try; connection is still null when the
                    // failure happened before it was opened, hence the check.
                    SdkHelper.closeQuietly(inputStream);
                    SdkHelper.closeQuietly(reader);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } finally {
                callback.onStop();
            }

            // Not reached after the early returns for a missing app id, a missing endpoint or no
            // "inapp" object, because return leaves run once the finally has run.
            Logger.d("finish fetch inbox");
        }
    }

    /**
     * Returns the number of records that should be maintained by SDK.
     */
    public static int getRecordLimit() {
        // Read on every call, so a limit change in the store applies to the next load or replace;
        // with no store the limit is 50.
        if (storage != null) {
            return storage.getRecordLimit();
        }
        return 50;
    }

    public static void initStorage(Context context) {
        // Unlike the fetch task, this replaces any existing store unconditionally.
        storage = new PreferenceStore(context);
    }

    /**
     * Loads previously stored inbox messages.
     */
    public static void loadInboxes(Context context) {
        String json = SdkHelper.getStringPreference(context, "AIQ_INBOX");
        // An empty string or "{}" skips loading and leaves the in-memory map untouched.
        if (!json.isEmpty() && !json.equals("{}")) {
            try {
                JSONObject data = new JSONObject(json);
                Iterator<String> keys = data.keys();
                // Seconds, to compare with startTime and endTime, which are in seconds. The window
                // includes startTime and excludes endTime: with startTime 100 and endTime 200, an
                // entry loads at now 100 and is skipped at now 200.
                long now = System.currentTimeMillis() / 1000;
                Map<String, InboxMessage> inboxes = new LinkedHashMap<>();

                while (keys.hasNext()) {
                    final String key = keys.next();

                    try {
                        JSONObject item = data.getJSONObject(key);

                        // ignore out of range inbox messages
                        if (now < item.optLong("startTime", Long.MIN_VALUE) ||
                                now >= item.optLong("endTime", Long.MAX_VALUE)) {
                            continue;
                        }
                        // A missing time passes the window check through its default, but getLong
                        // then throws; any missing required field throws JSONException, which the
                        // per-entry catch logs before moving to the next key, so one bad entry
                        // does not stop the load.
                        InboxMessage inbox = new InboxMessage(item.getString("notificationId"),
                                item.getString("image"),
                                item.getString("deepLink"),
                                item.getString("title"),
                                item.getString("text"),
                                item.optJSONObject("qgPayload"),
                                item.getLong("startTime"),
                                item.getLong("endTime")
                        );
                        inbox.status = Status.valueOf(item.getString("status"));

                        // The limit is checked after parsing, and break ends the whole loop, so no
                        // further keys are read once the map is full.
                        if (inboxes.size() >= getRecordLimit()) {
                            break;
                        }
                        inboxes.put(key, inbox);
                    } catch (Throwable t) {
                        Logger.e(t, "Load inbox failed: %s", key);
                    }
                }

                // The map is swapped in one locked step so other threads never see it half filled;
                // if the stored string itself fails to parse, the outer catch leaves the map as it
                // was.
                synchronized (InboxMessage.inboxes) {
                    InboxMessage.inboxes.clear();
                    InboxMessage.inboxes.putAll(inboxes);
                }
            } catch (Throwable t) {
                Logger.e(t, "Load inboxes exception: %s", json);
            }
        }
    }

    /**
     * Serialized while holding the lock, but the preference is written after release. An entry
     * whose toJson throws is left out of the saved JSON but stays in memory.
     */
    public static void saveInboxes(Context context) {
        JSONObject jsonMap = new JSONObject();
        synchronized (inboxes) {
            for (String key : inboxes.keySet()) {
                try {
                    InboxMessage inbox = inboxes.get(key);
                    if (inbox != null) {
                        jsonMap.put(key, inbox.toJson());
                    }
                } catch (Throwable t) {
                    Logger.e(t, "Store inboxes exception: %s", key);
                }
            }
        }
        SdkHelper.setStringPreference("AIQ_INBOX", jsonMap.toString(), context);
    }

    /**
     * Entries missing from refreshed are dropped, and a message that existed before keeps its
     * status. Example: old {A: READ, B: UNREAD} and refreshed {A, C}, both in window, give {A:
     * READ, C: UNREAD}.
     */
    public static void replaceInboxes(Context context, Map<String, InboxMessage> refreshed) {
        synchronized (inboxes) {
            // This local map shadows the static field, which is why the static one is written as
            // InboxMessage.inboxes below.
            Map<String, InboxMessage> inboxes = new LinkedHashMap<>();
            long now = System.currentTimeMillis() / 1000;

            // only refreshed inboxes in range are kept, with their previous status
            for (String key : refreshed.keySet()) {
                InboxMessage newInbox = refreshed.get(key);

                // ignore out of range inbox messages
                if (newInbox == null ||
                        now < newInbox.startTime ||
                        now >= newInbox.endTime) {
                    continue;
                }

                InboxMessage inbox = InboxMessage.inboxes.get(key);
                if (inbox != null) {
                    newInbox.status = inbox.status;
                }

                // Checked after the time filter, so out-of-window entries use no slots.
                if (inboxes.size() >= getRecordLimit()) {
                    break;
                }

                Logger.d("inbox: %s", key);
                inboxes.put(key, newInbox);
            }
            InboxMessage.inboxes.clear();
            InboxMessage.inboxes.putAll(inboxes);
        }

        // Saved after leaving the lock; saveInboxes takes the lock again to read a consistent map.
        saveInboxes(context);
    }

    /**
     * Sets the number of records that should be maintained by SDK.
     * If it's less than current number of records, the records at the end are removed;
     * otherwise only the limit is changed.
     */
    public static void setRecordLimit(int recordLimit) {
        // Logs the previous limit, which is 50 when no store is set.
        Logger.d("update record limit: %d -> %d", storage == null ? 50 : storage.getRecordLimit(), recordLimit);

        // A negative limit becomes 0, which removes every in-memory message below.
        recordLimit = Math.max(0, recordLimit);
        if (storage != null) {
            storage.setRecordLimit(recordLimit);
        }

        synchronized (inboxes) {
            // Removes from the end of insertion order. Example: 5 entries and limit 3 give
            // removeCount 2, removing the keys at positions 4 then 3. Nothing is saved here, so
            // the stored JSON still holds them until the next saveInboxes.
            int removeCount = inboxes.size() - recordLimit;
            if (removeCount > 0) {
                final List<String> keys = new ArrayList<>(inboxes.keySet());
                for (int i = 0; i < removeCount; i++) {
                    final String key = keys.get(keys.size() - i - 1);
                    Logger.d("remove inbox: %s", key);
                    inboxes.remove(key);
                }
            }
        }
    }

    /**
     * Changes the status of the map entry with this id, not necessarily this object; if a refresh
     * replaced the entry, this instance's own field stays as it was. The map is saved either way.
     */
    public void setStatus(Context context, Status status) {
        synchronized (inboxes) {
            InboxMessage inbox = InboxMessage.inboxes.get(notificationId);
            if (inbox != null) {
                inbox.status = status;
            }
        }
        saveInboxes(context);
    }

    /**
     * Keys must match the names loadInboxes reads. A null qgPayload removes that key, as
     * JSONObject.put does with null, and optJSONObject reads it back as null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("notificationId", notificationId);
        json.put("image", image);
        json.put("deepLink", deepLink);
        json.put("title", title);
        json.put("text", text);
        json.put("qgPayload", qgPayload);
        json.put("startTime", startTime);
        json.put("endTime", endTime);
        json.put("status", status.name());
        return json;
    }

    @Override
    public String toString() {
        return "AiqInbox{" +
                "notificationId='" + notificationId + '\'' +
                ", image='" + image + '\'' +
                ", deepLink='" + deepLink + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", qgPayload=" + qgPayload +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", status=" + status +
                '}';
    }
}
