/*
 * Receives push payloads and notification-interaction intents as queued background work, then
 * either shows notifications or acts on user taps. A "QG" push is parsed, its drip-push part
 * cached and the push optionally stored; it then passes duplicate, blackout, expiry, channel and
 * network checks and is shown as a basic, carousel/slider or animated notification. Taps, browse
 * arrows and dismissals are tracked, then become deep-link launches, clipboard copies, quick-reply
 * screens or cancellations. Two static fields are shared across calls: taskRunning, which gates
 * the animation loop, and notificationList, which holds carousel frames. Follow-up work, such as
 * showing another frame or a pending drip push, is queued back to this service through
 * enqueueIntent.
 */
package com.minevel.aiqua.sdk;

import app.coordinator.DeviceInfo;
import coordinator.NotificationStore;
import coordinator.PushNotification;
import app.coordinator.SdkCoordinator;
import app.coordinator.SdkHelper;
import app.coordinator.UtmParams;
import app.cache.ImageLoader;
import app.location.LocationSource;
import app.log.Dispatcher;
import app.log.Logger;
import app.notification.BlackoutStatus;
import app.notification.ChannelRegistry;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJobIntentService extends JobIntentService {

    /**
     * Volatile because the AnimationTask loop reads it on its own thread while this service writes
     * it. startAnimationTask sets it to true, and resetTaskRunning (called on tap, dismissal,
     * frame change and each new notification) clears it, which stops the loop at its next check.
     */
    public static volatile boolean taskRunning;
    /**
     * In-memory copy of the carousel frames from buildCarouselItems, mirrored in the
     * "notificationList" preference. It is null until a list is saved or reloaded, and it survives
     * between jobs only while the process lives.
     */
    public static JSONArray notificationList;

    /**
     * Set lazily by ensureContext; every instance method reads this field, so onHandleWork calls
     * ensureContext before anything else.
     */
    public Context context;

    /**
     * Prefers the application context and falls back to the base context. It does nothing once the
     * field is set.
     */
    public final void ensureContext() {
        if (context != null) {
            return;
        }
        Context context = getApplicationContext();
        if (context == null) {
            context = getBaseContext();
        }
        this.context = context;
    }

    public static boolean isTaskRunning() {
        return taskRunning;
    }

    // enqueueIntent helps on enqueuing intent
    public static void enqueueIntent(Context context, Intent intent) {
        try {
            // Every job uses the fixed id 1000. JobIntentService expects one job id per service
            // class, so all self-queued intents (browse frames, drip pushes) reuse it.
            JobIntentService.enqueueWork(context, NotificationJobIntentService.class, 1000, intent);
            Logger.d("enqueue work: %d, %s", 1000, intent);
        } catch (Throwable e) {
            // Failures are logged and reported as an exception event rather than thrown, so
            // callers such as sendBrowseIntent never see an enqueue error.
            Logger.warnException(e, "failed to enqueue work: %d, %s", 1000, intent);
            SdkCoordinator.getInstance(context).trackException(
                    SdkHelper.buildErrorJson(context, e)
            );
        }
    }

    /**
     * Rejects a null intent, a null action, or an action outside isKnownAction. A "QG" action also
     * needs extras whose "message" passes isQgMessage.
     */
    public static boolean isValidIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getAction() == null || !isKnownAction(intent.getAction())) {
            return false;
        }

        // A QG intent is valid only when its extras carry a QG message;
        // other known actions are always valid.
        if ("QG".equals(intent.getAction())) {
            return intent.getExtras() != null && isQgMessage(intent.getExtras());
        }

        return true;
    }

    /**
     * Ranks network names by their position in the list and passes when the current network ranks
     * at least as high as the required one. Example: required "3g" (2) with current "wifi" (4)
     * passes, and current "2g" (1) fails. A null on either side passes. A required value missing
     * from the list, including the empty string optString returns, gives -1, so any current
     * network passes.
     */
    public final boolean isNetworkCompatible(String networkTypes) {
        String currentNetwork = DeviceInfo.getNetworkType(context);
        List<String> networks = Arrays.asList(null, "2g", "3g", "4g", "wifi", "unknown");
        if (currentNetwork == null || networkTypes == null) {
            return true;
        }
        return networks.indexOf(currentNetwork.toLowerCase()) >= networks.indexOf(networkTypes.toLowerCase());
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Runs on the JobIntentService worker thread, so the network, image and preference calls
        // below do not block the UI.
        ensureContext();
        if (!isValidIntent(intent)) {
            Logger.d("handle work but invalid: %s", intent);
            return;
        }
        final String act = intent.getAction();
        final Bundle extras = intent.getExtras();

        Logger.d("handle work: %s, %s", intent, extras);

        try {
            // "notification_deleted" comes from a swiped-away notification; dismissNotification
            // cancels it and may surface a pending drip push.
            if ("notification_deleted".equals(act)) {
                dismissNotification(context, extras);
            } else if (SdkHelper.isOneOf(act, "actionClicked", "notification_clicked", "notification_browsed")) {
                // Clicks are reported to the coordinator before navigation. Browse events skip
                // this and are tracked inside processNotifyDeepLink instead.
                if (SdkHelper.isOneOf(act, "actionClicked", "notification_clicked")) {
                    SdkCoordinator.getInstance(context).notifyNotificationClicked(Dispatcher.bundleToJson(extras));
                }
                // Links with the "notify" scheme are the internal carousel links built by
                // buildCarouselItems (click, next, prev, dismiss). Any other link is treated as an
                // app or web deep link.
                if (intent.hasExtra("deepLink")
                        && "notify".equals(Uri.parse(intent.getStringExtra("deepLink")).getScheme())) {
                    processNotifyDeepLink(context, intent);
                } else {
                    handleDeepLinkIntent(context, intent);
                }
            } else if ("get_user_details".equalsIgnoreCase(act)) {
                sendUserDetails();
            } else if ("displayCorrespondingFrame".equalsIgnoreCase(act)) {
                // Stops any running animation before a carousel frame is redrawn. A missing "pos"
                // falls back to frame 0.
                resetTaskRunning();
                int pos = extras != null ? extras.getInt("pos") : 0;
                showNotificationAt(pos);
            } else if ("QG".equalsIgnoreCase(act)) {
                processPushMessage(extras);
            }
        } catch (Throwable e) {
            Logger.e(e, "Exception");
            SdkCoordinator.getInstance(context).trackException(
                    SdkHelper.buildErrorJson(context, e)
            );
        }
    }

    /* ------------------------------------------------ */

    public static boolean isQgMessage(Bundle extras) {
        if (!extras.containsKey("message")) {
            Logger.d("Message processing halted: No field with key `message` in extras");
            return false;
        }

        JSONObject rawJson;
        String message = extras.getString("message");
        try {
            rawJson = new JSONObject(message);
            if (!rawJson.optString("source").equalsIgnoreCase("QG")) {
                Logger.d("Message processing halted: expected key `source` is missing");
                return false;
            }
        } catch (JSONException je) {
            Logger.e(je, "Exception");
            return false;
        }

        return true;
    }

    public static boolean isKnownAction(String action) {
        return SdkHelper.isOneOf(
                action,
                "get_user_details",
                "displayCorrespondingFrame",
                "actionClicked",
                "notification_browsed",
                "notification_clicked",
                "notification_deleted",
                "QG"
        );
    }

    // A carousel counts as V2 when at least one item has a title or a message
    public static boolean hasCarouselContent(JSONObject msg) throws JSONException {
        // Only type "carousel" qualifies, so sliders always return false, and a missing "carousel"
        // array returns false. An element that is not a JSON object throws, and the caller's
        // handler deals with it.
        if (!"carousel".equalsIgnoreCase(msg.optString("type"))) {
            return false;
        }
        JSONArray items = msg.optJSONArray("carousel");
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String title = item.optString("title");
            String message = item.optString("message");
            if (!title.isEmpty() || !message.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the push and routes it. The source defaults to "aiq_source_fcm" and is only compared
     * later when sending the receipt. An invalid "message" makes the JSONObject constructor throw,
     * which reaches onHandleWork's catch.
     */
    public final void processPushMessage(final Bundle extras) throws Exception {
        if (extras == null) {
            return;
        }

        String message = extras.getString("message");
        String source = extras.getString("aiq_push_source_key") != null ?
                extras.getString("aiq_push_source_key") : "aiq_source_fcm";
        Logger.d("Message processing started");

        JSONObject notificationMessage = new JSONObject(message);
        // Runs before the type checks, so a drip push nested in any payload, even an unsupported
        // one, is cached for later.
        cacheDripPush(notificationMessage);

        // Unsupported push types only get a received receipt
        String type = notificationMessage.optString("type");
        // Types in UtmParams.ASSET_TYPES are never displayed. They still get a received receipt
        // carrying blackout and expiry status, with blackout checked in seconds and expiry in
        // milliseconds.
        if (SdkHelper.isOneOf(type, UtmParams.ASSET_TYPES)) {
            Logger.info("This push type (" + type + ") is not supported.");
            long resTime = System.currentTimeMillis();
            sendReceivedReceipt(
                    notificationMessage,
                    source,
                    resTime,
                    SdkHelper.checkBlackout(notificationMessage, resTime / 1000),
                    SdkHelper.getExpirationState(notificationMessage, resTime)
            );
            return;
        }

        // Off unless the "pushNotificationStorageEnabled" preference has been set.
        boolean storageEnabled = SdkHelper.getBooleanPreference(
                context,
                "pushNotificationStorageEnabled",
                false
        );

        if (SdkHelper.isOneOf(
                type,
                "basic",
                "banner",
                "carousel",
                "slider",
                "animation",
                "copyText",
                "fetchEmail",
                "fetchPhone"
        )) {
            // A displayable push is stored only on its first run (the default when "firstRun" is
            // absent), and only if it has a non-null "expiry" or storage is enabled.
            if (notificationMessage.optBoolean("firstRun", true) &&
                    (!notificationMessage.isNull("expiry") || storageEnabled)) {
                NotificationStore.save(context, notificationMessage);
            }
        }

        // Type to handle
        if (type.equalsIgnoreCase("get_user_details")) {
            sendLocationDetails(notificationMessage);
        } else if (type.equalsIgnoreCase("settings") && notificationMessage.optBoolean("eld", false)) {
            Logger.enableLocalDebug(
                    Logger.localDebugTarget(getApplicationContext(), false));
            Logger.d("enable local debug from push");
        } else {
            handleNotification(notificationMessage, source);
        }

        Logger.d("Message processing completed");
    }

    /**
     * Delegates to buildImageItems; AnimationTask uses it to build its frames.
     */
    public static List getImageItems(Context context, JSONObject msg) throws Exception {
        return buildImageItems(context, msg);
    }

    /**
     * Reads the image URLs from msg[type].images and makes one PushNotification per URL, writing
     * each URL into msg.contentImageUrl before setPayload. msg is changed in place, so after the
     * loop it holds the last image. If the type object or the images array is missing, an
     * exception is thrown.
     */
    public static List buildImageItems(Context context, JSONObject msg) throws Exception {
        final String key = msg.optString("type");
        JSONObject carousel = msg.optJSONObject(key);
        JSONArray images = carousel.optJSONArray("images");
        List notifications = new ArrayList(images.length());

        for (int i = 0; i < images.length(); i++) {
            PushNotification notification = new PushNotification(context, key);
            msg.put("contentImageUrl", images.get(i));
            notification.setPayload(msg);
            notifications.add(notification);
        }
        return notifications;
    }

    // Prepare JSONArray for carousel notification
    public final JSONArray buildCarouselItems(JSONObject msg) throws JSONException {
        JSONArray messages = new JSONArray();
        // "slider" and "carousel" would be acceptable type here.
        final String key = msg.optString("type");
        final JSONArray origItems = msg.optJSONArray(key);
        final boolean isSlider = key.equalsIgnoreCase("slider");
        // A slider shows one item per frame and a carousel shows three. Example: with 5 items and
        // pos 3, a carousel frame holds items 3, 4 and 0. With 2 items, a frame repeats item 0, as
        // in 0, 1, 0.
        final int itemCount = isSlider ? 1 : 3;
        final boolean closeNotificationOnItemClick = msg.optBoolean(
                "closeNotificationOnItemClick"
        );
        for (int pos = 0; pos < origItems.length(); pos++) {
            // Copies via a string round trip so the per-frame edits below never touch msg or the
            // other frames.
            JSONObject newMsg = new JSONObject(msg.toString());
            JSONObject origItem;
            JSONArray newItems = new JSONArray();
            String image;
            String deepLink;
            newMsg.put("pos", pos);
            // "home" is the marker for no deep link; processNotifyDeepLink turns it back into
            // null, which opens the app's launch activity.
            deepLink = newMsg.optString("deepLink", "home");
            String clickDeepLink = new Uri.Builder()
                    .scheme("notify")
                    .authority("click")
                    .appendQueryParameter("deepLink", deepLink)
                    .appendQueryParameter("pos", String.valueOf(pos))
                    .appendQueryParameter("head", String.valueOf(true))
                    .appendQueryParameter(
                            "closeNotificationOnItemClick",
                            String.valueOf(closeNotificationOnItemClick)
                    )
                    .build().toString();
            newMsg.put("deepLink", clickDeepLink);

            for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
                int idx = (pos + itemIdx) % origItems.length();
                origItem = origItems.getJSONObject(idx);
                image = origItem.optString("image");
                // Downloads each item image into the cache now, so showing the frame later does
                // not wait on the network.
                ImageLoader.getDownloadedFile(context, image);
                origItem.put("pos", idx);
                newItems.put(itemIdx, origItem);
            }

            newMsg.put(key, newItems);
            // Computed from the original message, so every frame carries the same flag.
            newMsg.put("isCarouselV2", hasCarouselContent(msg));
            if (msg.has("iconImage")) {
                newMsg.put("iconImage", msg.getString("iconImage"));
            }
            messages.put(newMsg);
        }
        Logger.d("JSONArray: %s ", messages);

        return messages;
    }

    /**
     * Dispatches on the host of a "notify" deep link. Any error, such as a non-numeric "pos"
     * failing parseInt, is only logged, and nothing after the failing step is tracked or opened.
     */
    public final void processNotifyDeepLink(Context context, Intent intent) {
        final Uri uri = Uri.parse(intent.getStringExtra("deepLink"));
        final String uriHost = uri.getHost();
        JSONObject track = new JSONObject();
        Bundle payload;
        boolean headClicked;
        String actionId;
        String deepLink;
        String title;
        String message;

        try {
            track.put("notificationId", intent.getLongExtra("notificationId", 0));

            Logger.d("deepLink: %s", uri);
            if ("click".equals(uriHost)) {
                SdkHelper.saveLastClickNotification(context, intent.getLongExtra("notificationId", 0));

                headClicked = uri.getBooleanQueryParameter("head", false);
                actionId = uri.getQueryParameter("pos");
                actionId = actionId == null ? "0" : actionId;
                track.put("actionId", Integer.parseInt(actionId));
                if (headClicked) {
                    track.put("actionId", 100);
                }

                track.put("qgTag", uri.getQueryParameter("qgTag"));

                deepLink = uri.getQueryParameter("deepLink");
                deepLink = "home".equals(deepLink) ? null : deepLink;

                SdkCoordinator.getInstance(context).trackEvent("notification_clicked", track);
                payload = intent.hasExtra("qgPayload") ? intent.getBundleExtra("qgPayload") : null;
                // The carousel click event is logged only when the link itself carries
                // type=carousel, along with its image, title and message parameters.
                if ("carousel".equals(uri.getQueryParameter("type"))) {
                    String image = uri.getQueryParameter("image");
                    title = uri.getQueryParameter("title");
                    message = uri.getQueryParameter("message");
                    logCarouselClicked(
                            context,
                            intent.getLongExtra("notificationId", 0),
                            image,
                            deepLink,
                            title,
                            message,
                            payload
                    );
                }

                // A null deepLink, which includes "home", makes displayDeepLink open the launch
                // activity instead.
                displayDeepLink(context, deepLink, payload);

                Logger.d("%s - %s", "deepLink", deepLink);
                if ("true".equals(uri.getQueryParameter("closeNotificationOnItemClick"))) {
                    cancelNotification(
                            context,
                            intent.getIntExtra("androidNotificationId", PushNotification.DEFAULT_ANDROID_ID)
                    );
                }

            } else if ("next".equals(uriHost) || "prev".equals(uriHost)) {
                // next and prev links only hold a target position; sendBrowseIntent queues a
                // displayCorrespondingFrame job that redraws that frame.
                SdkCoordinator.getInstance(context).trackEvent("notification_browsed", track);
                sendBrowseIntent(uri);

                Logger.d("%s - %s", "deepLink", uri);
            } else if ("change".equalsIgnoreCase(uriHost)) {
                Logger.info("Landing option \"change\" is not supported");
            } else if ("dismiss".equalsIgnoreCase(uriHost)) {
                // A dismiss button reports actionId 100 unless the intent gives one. The
                // notification is cancelled and its channel removed.
                track.put("actionId", intent.getIntExtra("actionId", 100));
                SdkCoordinator.getInstance(context).trackEvent("qg_notification_dismissed", track);

                //Clearing the notification
                cancelNotification(context, intent.getIntExtra("androidNotificationId", PushNotification.DEFAULT_ANDROID_ID));
                String androidNotificationChannelId = intent.getStringExtra("androidNotificationChannelId");
                ChannelRegistry.getInstance(context).removeChannel(androidNotificationChannelId);
                Logger.d("Dismiss button pressed - Notification has been cleared");
            }

        } catch (Throwable je) {
            Logger.warnException(je, "process notify failed: %s", intent);
        }
    }

    /**
     * Always records the id as the last notification. The "notification_displayed" event is sent
     * only on a first run, and a missing "notificationId" throws.
     */
    public final void markNotificationDisplayed(JSONObject json) throws JSONException {
        final boolean isFirstRun = json.optBoolean("firstRun", true);
        final long nid = json.getLong("notificationId");
        JSONObject trackingJson;

        SdkHelper.saveLastNotification(context, nid);

        if (isFirstRun) {
            trackingJson = new JSONObject();
            trackingJson.put("notificationId", nid);

            SdkCoordinator.getInstance(context).trackEvent("notification_displayed", trackingJson);
        }
    }

    /**
     * Loads lazily: the static copy first, then the "notificationList" preference. It returns null
     * when neither is present.
     */
    public final JSONArray loadNotificationList() throws JSONException {
        if (notificationList == null) {
            String strNl = SdkHelper.getSdkPreferences(context).getString("notificationList", null);
            if (strNl != null) {
                notificationList = new JSONArray(strNl);
            }
        }
        return notificationList;
    }

    /**
     * "pos" defaults to "0", and a non-numeric value throws NumberFormatException into
     * processNotifyDeepLink's catch. The position is passed unchanged; showNotificationAt wraps
     * it.
     */
    public final void sendBrowseIntent(Uri uri) {
        String actionId = uri.getQueryParameter("pos");
        actionId = actionId == null ? "0" : actionId;
        int tmpActId = Integer.parseInt(actionId);

        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("displayCorrespondingFrame");
        intent.putExtra("pos", tmpActId);
        enqueueIntent(context, intent);
    }

    public final void showCarouselNotification(JSONObject origMsg) throws Exception {
        String type;
        // Saving must come before loadNotificationList, so that the load returns this push's
        // frames and not a stale list.
        saveNotificationList(buildCarouselItems(origMsg));
        Logger.d(notificationList.toString());

        type = origMsg.optString("type");

        // Frame 0 is shown first, and the full original payload is attached next to the frame
        // payload. An empty item array makes getJSONObject(0) throw, which triggers
        // handleNotification's basic fallback.
        JSONObject msg = loadNotificationList().getJSONObject(0);
        final PushNotification notification = new PushNotification(context, type);
        notification.setOriginalPayload(origMsg);
        notification.setPayload(msg);
        notification.show();
    }

    /**
     * Writes the preference as well as the static field, so a browse job that runs after the
     * process restarts can still find the frames.
     */
    public final void saveNotificationList(JSONArray arr) {
        SdkHelper.setStringPreference("notificationList", arr.toString(), context);
        notificationList = arr;
    }

    public static void resetTaskRunning() {
        taskRunning = false;
    }

    public final void showNotificationAt(int pos) throws Exception {
        JSONArray notificationList = loadNotificationList();
        if (notificationList == null) {
            Logger.d("notificationList is empty");
            return;
        }
        int size = notificationList.length();
        // Wraps the index into range. Example: with 4 frames, pos -1 becomes 3 and pos 4 becomes
        // 0.
        pos = (pos + size) % size;
        JSONObject msg = notificationList.getJSONObject(pos);

        showBasicNotification(msg);
    }

    /**
     * Step order matters. First comes duplicate suppression, then the received receipt, then the
     * blackout or expiry block, the channel check and the network check. After that the push is
     * displayed and marked as displayed. It starts by stopping any running animation, so a new
     * push replaces the old one.
     */
    public final void handleNotification(JSONObject json, String source) throws Exception {
        resetTaskRunning();
        String defaultChannelId;
        String type;
        long resTime;
        BlackoutStatus inBlackoutWindow;
        BlackoutStatus isExpired;
        boolean isFirstRun = json.optBoolean("firstRun", true);

        if (isFirstRun) {
            // A first run is dropped if the same notificationId and "rno" (0 when absent) are
            // already marked as presenting. Otherwise it is marked so that a repeat delivery is
            // ignored.
            if (NotificationStore.isPresenting(context, json.getLong("notificationId"), json.optLong("rno", 0))) {
                Logger.d("process first run notification and is presenting");
                return;
            }
            NotificationStore.markPresenting(context, json.getLong("notificationId"), json.optLong("rno", 0));
        }

        resTime = System.currentTimeMillis();
        inBlackoutWindow = SdkHelper.checkBlackout(json, resTime / 1000);
        isExpired = SdkHelper.getExpirationState(json, resTime);

        // The receipt goes out before the block check, so blocked pushes are still reported as
        // received, with their blackout and expiry state.
        sendReceivedReceipt(json, source, resTime, inBlackoutWindow, isExpired);
        if (inBlackoutWindow == BlackoutStatus.BLOCK || isExpired == BlackoutStatus.BLOCK) {
            logBlockedNotification(json);
            return;
        }

        defaultChannelId = SdkHelper.resolveChannelId(json);
        // If the payload names a channel that does not exist on the device, the push is dropped
        // without any event.
        if (defaultChannelId != null && !SdkHelper.hasChannel(context, defaultChannelId)) {
            return;
        }

        final boolean isCompatibleNetworkType = isNetworkCompatible(
                json.optString("networkType")
        );

        // The result is written into the payload itself before display, whether or not display
        // goes ahead.
        json.put("isCompatibleNetworkType", isCompatibleNetworkType);
        if (!isCompatibleNetworkType) {
            SdkCoordinator.getInstance(context).trackException(SdkHelper.buildErrorJson(
                    context,
                    new Exception("Incompatible network type")
            ));
            Logger.d("Incompatible network type");
            // With an incompatible network, the push still goes on to display only when
            // "showTextOnly" is true.
            if (!json.optBoolean("showTextOnly", false)) {
                return;
            }
        }

        try {
            type = json.optString("type");
            if (type.equalsIgnoreCase("animation")) {
                // The animation runs asynchronously, so markNotificationDisplayed below runs as
                // soon as the task starts, not when it ends.
                startAnimationTask(json);
            } else if (type.equalsIgnoreCase("slider") || type.equalsIgnoreCase("carousel")) {
                showCarouselNotification(json);
            } else if ("basic".equalsIgnoreCase(type)) {
                showBasicNotification(json);
            } else {
                showBasicNotification(json);
            }
            markNotificationDisplayed(json);
        } catch (Exception ex) {
            // The fallback rebuilds a minimal basic notification from title, message, id,
            // qgPayload and channelId. If any required field is missing, the fallback is only
            // logged.
            try {
                // falling back to basic notification
                String title = json.getString("title");
                String message = json.getString("message");
                long nid = json.getLong("notificationId");
                JSONObject qgPayload = json.optJSONObject("qgPayload");
                JSONObject msg = new JSONObject();
                msg.put("source", "QG");
                msg.put("notificationId", nid);
                msg.put("title", title);
                msg.put("message", message);
                msg.put("qgPayload", qgPayload);
                msg.put("type", "basic");

                if (json.has("channelId")) {
                    msg.put("channelId", json.getString("channelId"));
                }

                showBasicNotification(msg);
                markNotificationDisplayed(json);
            } catch (Exception e) {
                Logger.e(e, "Exception is displaying basic notification on qg_exception");
            }

            // The original failure is rethrown even when the fallback succeeds, so onHandleWork
            // still reports it.
            throw new Exception(ex);

        }
    }

    public final void sendReceivedReceipt(
            JSONObject notification,
            String source,
            long resTime,
            BlackoutStatus inBlackoutWindow,
            BlackoutStatus isExpired
    ) throws JSONException {
        // Receipts are sent only on a first run and when "sendReceipt" is not false;
        // displayPendingDripPush sets it to false on drip pushes. device_time is stored in
        // seconds, and push-booster sources get a second event with the same body.
        boolean sendReceipt = notification.optBoolean("sendReceipt", true);
        boolean isFirstRun = notification.optBoolean("firstRun", true);
        final long nid = notification.getLong("notificationId");
        JSONObject trackingJson;

        if (sendReceipt && isFirstRun) {
            trackingJson = new JSONObject();
            trackingJson.put("notificationId", nid);
            trackingJson.put("device_time", resTime / 1000);
            trackingJson.put("in_blackout_window", inBlackoutWindow.value());
            trackingJson.put("expired", isExpired.value());
            SdkCoordinator.getInstance(context).trackEvent("notification_received", trackingJson);
            if (source.equalsIgnoreCase("aiq_source_push_booster")) {
                SdkCoordinator.getInstance(context).trackEvent("aiq_pb_received", trackingJson);
            }
        }
    }

    /**
     * Records that a push was held back by blackout or expiry; a missing "notificationId" throws.
     */
    public final void logBlockedNotification(JSONObject notification) throws JSONException {
        long nid = notification.getLong("notificationId");

        JSONObject json = new JSONObject();
        json.put("notificationId", nid);

        SdkCoordinator.getInstance(context).trackEvent("aiq_notification_blocked", json);
    }

    /**
     * Allows one animation at a time. taskRunning is set before execute, so a second call while
     * the loop runs is only logged.
     */
    public final void startAnimationTask(JSONObject json) {
        String type = json.optString("type");
        if (!taskRunning) {
            AsyncTask task = new AnimationTask(context, type);
            taskRunning = true;
            task.execute(new JSONObject[]{json});
        } else {
            Logger.d("thread is already running");
        }
    }


    public final void sendLocationDetails(JSONObject json) {
        JSONObject userDetails = SdkHelper.buildUserDetails(context);
        // Location is added only when the push asks for it and the user profile allows it. A null
        // location result leaves "locn" out.
        final boolean fetchLocation = json.optBoolean("location", false);
        final boolean locationEnabled = SdkCoordinator.getInstance(context).getUserDetails().isLocationEnabled();
        final boolean enableLocation = fetchLocation && locationEnabled;

        JSONObject locn;
        try {
            locn = DeviceInfo.getLocation(
                    new LocationSource(context),
                    enableLocation
            );
            if (locn != null) {
                userDetails.put("locn", locn);
            }
        } catch (JSONException e) {
            Logger.e(e, "exception in fetching location details");
        }

        SdkCoordinator.getInstance(context).setUserProfile(userDetails);
    }

    public final void sendUserDetails() {
        JSONObject userDetails = SdkHelper.buildUserDetails(context);
        SdkCoordinator.getInstance(context).setUserProfile(userDetails);
    }

    /**
     * Only a nested drip push of type "basic" is cached. Its images are downloaded now, and its
     * JSON is saved under "dpm". SdkCoordinator.notificationClicked is set because
     * displayPendingDripPush requires it.
     */
    public final void cacheDripPush(JSONObject notificationJson) {
        JSONObject qgDripPush = notificationJson.optJSONObject("qgDripPush");
        String imageUrl;
        String bigImageUrl;

        if (qgDripPush == null || !"basic".equalsIgnoreCase(qgDripPush.optString("type", ""))) {
            return;
        }

        // Cache drip push images
        imageUrl = qgDripPush.optString("imageUrl", "");
        if (!imageUrl.isEmpty()) {
            ImageLoader.getDownloadedFile(context, imageUrl);
        }

        bigImageUrl = qgDripPush.optString("bigImageUrl", "");
        if (!bigImageUrl.isEmpty()) {
            ImageLoader.getDownloadedFile(context, bigImageUrl);
        }

        SdkHelper.setStringPreference("dpm", qgDripPush.toString(), context);
        SdkCoordinator.notificationClicked = true;
    }

    /**
     * Shows the "qgToast" string from the given bundle. A Toast needs the main thread, so
     * handleDeepLinkIntent posts this call through Dispatcher.runOnMainThread.
     */
    public static void showQgToast(Context context, Bundle extras) {
        Toast toast = Toast.makeText(context, extras.getString("qgToast"), Toast.LENGTH_LONG);
        toast.show();
    }

    // Opens the deep link, or the app's launch activity when there is none
    public static void displayDeepLink(Context context, String deepLink, Bundle payload) {
        Logger.d("Inside display deepLink");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (deepLink != null) {
            Logger.d("%s - %s", "deepLink", deepLink);
            intent.setData(Uri.parse(deepLink));
        } else {
            intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        }
        if (intent != null) {
            if (payload != null) {
                intent.putExtras(payload);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendCloseSystemDialogs(context);
            context.startActivity(intent);
            Logger.d("End of display deepLink");
        }
    }

    /**
     * Removes the notification unless one of the persistent button flags is set. It then tracks
     * the action and branches: email or phone sharing opens QuickReplyActivity with all extras,
     * copyCode copies text and stops, and other taps open the deep link.
     */
    public void handleDeepLinkIntent(final Context context, Intent intent) {
        int notificationId = intent.getIntExtra("androidNotificationId", PushNotification.DEFAULT_ANDROID_ID);
        if (intent.getBooleanExtra("sharePhoneNumber", false) ||
                intent.getBooleanExtra("shareEmailPersistent", false) ||
                intent.getBooleanExtra("copyCode", false) ||
                intent.getBooleanExtra("copyPersistent", false)) {
            // Do not clear the notification when the buttons intended is persistent!
        } else {
            cancelNotification(context, notificationId);
            String androidNotificationChannelId = intent.getStringExtra("androidNotificationChannelId");
            if (androidNotificationChannelId != null) {
                ChannelRegistry.getInstance(context).removeChannel(androidNotificationChannelId);
            }
        }

        Intent targetIntent;
        final String action = intent.getAction();
        final JSONObject track = new JSONObject();

        Bundle payload;
        try {
            long nid = intent.getLongExtra("notificationId", 0);
            track.put("notificationId", nid);
            SdkHelper.saveLastClickNotification(context, nid);

            if (intent.hasExtra("actionId")) {
                track.put("actionId", intent.getStringExtra("actionId"));
            }

            // Having a shareEmail extra means the extras exist, so getExtras here is non-null.
            if (intent.getBooleanExtra("shareEmail", false)) {
                targetIntent = new Intent(context, QuickReplyActivity.class);
                Set<String> intentKeys = intent.getExtras().keySet();
                for (String key : intentKeys) {
                    Logger.d("inside nip- key: %s value: %s", key, intent.getExtras().get(key));
                }
                targetIntent.putExtras(intent.getExtras());
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendCloseSystemDialogs(context);
                context.startActivity(targetIntent);
            }

            if (intent.getBooleanExtra("sharePhoneNumber", false)) {
                targetIntent = new Intent(context, QuickReplyActivity.class);
                if (intent.getExtras() != null) {
                    Set<String> intentKeys = intent.getExtras().keySet();
                    for (String key : intentKeys) {
                        Logger.d("inside nip- key: %s value: %s", key, intent.getExtras().get(key));
                    }
                    targetIntent.putExtras(intent.getExtras());
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendCloseSystemDialogs(context);
                    context.startActivity(targetIntent);
                }
            }

            // The copy path returns early, so no deep link is opened and the generic trackEvent
            // below is skipped; the action is tracked inside when it is non-null.
            if (intent.getBooleanExtra("copyCode", false) && intent.hasExtra("qgPayload")) {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("qgTextToCopy",
                            intent.getBundleExtra("qgPayload").getString("qgTextToCopy")
                    );
                    clipboard.setPrimaryClip(clip);

                    final Bundle qgPayload = intent.getBundleExtra("qgPayload");
                    if (qgPayload != null) {
                        Dispatcher.runOnMainThread(() ->
                                showQgToast(context, qgPayload)
                        );
                    }

                    if (action != null) {
                        SdkCoordinator.getInstance(context).trackEvent(action, track);
                    } else {
                        Logger.d("log copy code action but is null");
                    }
                } else {
                    Logger.warn("copy code but no clipboard service");
                }
                return;
            }
            // The action is non-null here because isValidIntent rejected null actions before this
            // point.
            SdkCoordinator.getInstance(context).trackEvent(action, track);
            // This checks whether the extras are present, not their values, so even a false
            // shareEmail or sharePhoneNumber extra suppresses navigation.
            if (!intent.hasExtra("shareEmail") && !intent.hasExtra("sharePhoneNumber")) {
                boolean isPoll = intent.getBooleanExtra("poll", false);
                // A button with an actionId and poll set to true records its answer without
                // opening anything; every other tap opens the deep link or the launch activity.
                if (!intent.hasExtra("actionId") || !isPoll) {
                    String deepLink = intent.hasExtra("deepLink") ?
                            intent.getStringExtra("deepLink") : null;
                    payload = intent.hasExtra("qgPayload") ?
                            intent.getBundleExtra("qgPayload") : null;
                    displayDeepLink(context, deepLink, payload);
                }
            }
        } catch (Throwable e) {
            Logger.warnException(e, "handle deep link from intent failed: %s", intent);
            return;
        }
    }

    /**
     * Handles a swiped-away notification. A missing id defaults to 0 here, unlike the
     * DEFAULT_ANDROID_ID used by the other paths. After cancelling, any drip push cached by
     * cacheDripPush is queued, and then the channel is removed.
     */
    public final void dismissNotification(Context context, Bundle extras) {
        int notificationId;
        String chid;

        if (extras == null) {
            return;
        }

        notificationId = extras.getInt("androidNotificationId", 0);
        resetTaskRunning();
        cancelNotification(context, notificationId);
        //  Show drip push, if any.
        displayPendingDripPush();
        chid = extras.getString("androidNotificationChannelId");
        ChannelRegistry.getInstance(context).removeChannel(chid);
    }

    /**
     * Also clears taskRunning, so cancelling stops an animation that would otherwise keep
     * reposting frames.
     */
    public static void cancelNotification(Context context, int notificationId) {
        resetTaskRunning();
        ChannelRegistry.getInstance(context).cancel(notificationId);
    }

    public static void sendCloseSystemDialogs(Context context) {
        int apiTarget = context.getApplicationInfo().targetSdkVersion;
        // Apps targeting Android 12 (S) or later are not allowed to send
        // ACTION_CLOSE_SYSTEM_DIALOGS, so the broadcast is skipped for them.
        if (apiTarget >= Build.VERSION_CODES.S) {
            return;
        }

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Reads "dpm" and clears it immediately, so a cached drip push is queued at most once. It
     * needs the notificationClicked flag set by cacheDripPush. The push gets sendReceipt=false and
     * its id is saved under "dp". It is queued as a normal "QG" job, so it goes through full
     * validation and display. It returns true only when a job was queued.
     */
    public final boolean displayPendingDripPush() {
        boolean displayed = false;
        Logger.d("inside displayDripPushIfAny");
        String qgDripPush = SdkHelper.getStringPreferenceOrDefault(context, "dpm", "");

        //  Removing the previous drip push
        SdkHelper.setStringPreference("dpm", "", context);

        if (!qgDripPush.isEmpty() && SdkCoordinator.notificationClicked) {
            Bundle message = new Bundle();
            JSONObject notificationMessage;

            try {
                notificationMessage = new JSONObject(qgDripPush);
                notificationMessage.put("sendReceipt", false);
                SdkHelper.setLongPreference("dp",
                        notificationMessage.getLong("notificationId"), context
                );
                qgDripPush = notificationMessage.toString();
            } catch (JSONException ex) {
                Logger.e(ex, "Display drip push exception");
            }

            message.putString("message", qgDripPush);
            Intent qgIntent = new Intent(context, NotificationJobIntentService.class);
            qgIntent.setAction("QG");
            qgIntent.putExtras(message);
            enqueueIntent(context, qgIntent);

            SdkCoordinator.getInstance(context).trackEventName("drip_notification_shown");
            displayed = true;
        }
        return displayed;
    }

    /**
     * Fields that are null are left out. qgPayload keys are copied last, so a payload key named,
     * for example, "title" overwrites the one from the link.
     */
    public final void logCarouselClicked(Context context, long notificationId, String image,
                                         String deepLink, String title, String message, Bundle qgPayload) {
        try {
            JSONObject trackingJson = new JSONObject();
            trackingJson.put("notificationId", notificationId);
            if (image != null) {
                trackingJson.put("image", image);
            }
            if (deepLink != null) {
                trackingJson.put("deepLink", deepLink);
            }
            if (title != null) {
                trackingJson.put("title", title);
            }
            if (message != null) {
                trackingJson.put("message", message);
            }
            if (qgPayload != null) {
                for (String key: qgPayload.keySet()) {
                    trackingJson.put(key, qgPayload.get(key));
                }
            }
            SdkCoordinator.getInstance(context).trackEvent("qg_carousel_clicked", trackingJson);
        } catch (JSONException ex) {
            Logger.e(ex, "Log carousel clicked event exception");
        }

    }

    /**
     * Used for plain pushes, carousel frames chosen by showNotificationAt, and the fallback. The
     * PushNotification type comes from the message's own "type".
     */
    public final void showBasicNotification(JSONObject msg) throws Exception {
        String type = msg.optString("type");

        final PushNotification notification = new PushNotification(context, type);
        notification.setPayload(msg);
        notification.show();
    }

    /**
     * Holds the context weakly, so a pending animation does not keep it alive. If the context has
     * been collected, the task ends without showing anything.
     */
    public static class AnimationTask extends AsyncTask<JSONObject, Void, Void> {
        public final WeakReference contextRef;
        public final String notificationType;

        public AnimationTask(Context context, String notificationType) {
            contextRef = new WeakReference(context);
            this.notificationType = notificationType;
        }

        /**
         * Shows the original payload as a basic notification first, then cycles through the image
         * frames until time runs out or taskRunning is cleared. Defaults are 15 seconds and 200 ms
         * per frame. Example: 5 images gives 15000 / (5 × 200) = 15 cycles, or 75 frame updates
         * spread over about 15 seconds.
         */
        public Void runAnimation(JSONObject... msg) {
            try {
                JSONObject origPayload = msg[0];
                JSONObject splitPayload = origPayload.optJSONObject(notificationType);
                int secondsToRun = splitPayload.optInt("secondsToRun", 15);
                int millisecondsToRefresh = splitPayload.optInt("millisecondsToRefresh", 200);
                Context context = (Context) contextRef.get();
                if (context == null) {
                    return null;
                }
                List arr = getImageItems(context, origPayload);
                if (isTaskRunning()) {
                    if (notificationType.equalsIgnoreCase("animation")) {
                        final PushNotification notification = new PushNotification(context, "basic");
                        notification.setPayload(origPayload);
                        notification.show();
                    }
                }
                Logger.d("running %s", notificationType);
                int frames = (secondsToRun * 1000) / (arr.size() * millisecondsToRefresh);
                // taskRunning is checked before every frame, so a tap, dismissal or new push stops
                // the loop within one refresh interval.
                for (int i = 0; i < frames && isTaskRunning(); i++) {
                    for (int j = 0; j < arr.size() && isTaskRunning(); j++) {
                        PushNotification notification = (PushNotification) arr.get(j);
                        notification.show();
                        Thread.sleep(millisecondsToRefresh);
                    }
                }
                // If an exception skips this line, taskRunning stays true until resetTaskRunning
                // runs, which handleNotification does at its start.
                setTaskRunning(false);

            } catch (InterruptedException e) {
                Logger.e(e, "Thread interrupted");
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                Logger.e(ex, "exception");
            }

            return null;
        }

        @Override
        public Void doInBackground(JSONObject... json) {
            return runAnimation(json);
        }
    }

    /**
     * Returns the value it was given; the loop only calls it to end the animation.
     */
    public static boolean setTaskRunning(boolean running) {
        taskRunning = running;
        return running;
    }

    /**
     * After this, the next loadNotificationList reads the frames back from the "notificationList"
     * preference.
     */
    public static void clearNotificationList() {
        notificationList = null;
    }
}
