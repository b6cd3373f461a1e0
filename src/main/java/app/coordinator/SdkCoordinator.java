/*
 * Acts as the central singleton of an Android SDK for analytics, push and in-app messaging. It is
 * created through getInstance or initializeSdk, keeps the app and sender ids in preferences and
 * fetches remote config. On success or failure it registers a lifecycle listener that starts a
 * session whenever the app reaches the foreground. A session tracks launch events, refreshes the
 * user profile from the server, then lets the InAppManager choose an immediate, first-launch or
 * launch campaign. Every track method funnels into dispatchEvent, which adds attribution, value
 * and notification ids, hands the event to the EventTracker, logs it and matches it against
 * campaigns.
 */
package app.coordinator;

import app.analytics.EventTracker;
import app.analytics.UserDetailsStore;
import app.deeplink.DeepLinkManager;
import app.events.EventStore;
import app.geofence2.GeofenceManager;
import app.inbox.InboxMessage;
import app.log.CompletionCallback;
import app.log.Dispatcher;
import app.log.HandlerRegistry;
import app.log.Logger;
import app.remoteconfig.RemoteConfig;
import minevel.MinevelSdk;
import minevel.core.SdkDelegate;
import network.http.HttpClient;
import app.device.DefaultDeviceInfo;
import app.capability.CapabilityChecker;
import app.recommendation.RecommendationService;
import app.recommendation.RecommendationServiceImpl;
import app.notification.NotificationListener;
import app.notification.NotificationPayload;
import app.push.PushReceiverRegistry;
import model.LoggedEvent;
import app.prefs.PreferenceStore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.minevel.aiqua.sdk.NotificationJobIntentService;
import com.minevel.aiqua.sdk.SessionTracker;
import coordinator.NotificationStore;
import com.syleza.sdk.DataTrackingConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCoordinator {

    /**
     * Process-wide coordinator, created lazily by getInstance or initializeSdk; static helpers
     * such as initInAppManager and handleActivityResume read it directly and do nothing useful
     * while it is null.
     */
    public static SdkCoordinator instance;

    /**
     * Shared PreferenceStore, built once by getStorageInstance from whichever context arrives
     * first.
     */
    public static PreferenceStore storage;

    /**
     * Cleared by dispatchEvent each time a "notification_clicked" event is tracked.
     */
    public static boolean notificationClicked = false;

    /**
     * Static, so fetchConfig's this.appId and this.senderId assignments also update these shared
     * values that getAppId and renewMinevelId read.
     */
    public static String appId;
    public static String senderId;

    public final ExecutorService executor = Executors.newFixedThreadPool(4);

    public final HttpClient httpClient;
    public final DeepLinkManager attributionTracker;

    /**
     * Weak, so most methods re-read it and return early, or return an empty value, once the
     * context has been collected.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Local log of LoggedEvent records, written and trimmed by dispatchEvent and emptied by
     * renewMinevelId.
     */
    public final EventStore eventStore;
    /**
     * Separate cache handed to the EventTracker, opened in the constructor and emptied by
     * renewMinevelId.
     */
    public final app.event.cache.EventStore eventCache;
    public final EventTracker eventTracker;
    public RecommendationService recommendation;
    public InAppManager inAppManager;
    /**
     * Starts true and is then set by lifecycleListener; dispatchEvent and displayCampaign only
     * show campaigns while it is true.
     */
    public boolean foreground = true;
    public NotificationListener notificationListener = null;
    /**
     * A click payload held by notifyNotificationClicked while no listener is set;
     * setNotificationListener delivers it once and clears it.
     */
    public JSONObject pendingNotification = null;
    /**
     * Counts consecutive failed attempts in handleActivityIntent; every other exit path resets it
     * to 0.
     */
    public int linkRetryCount = 0;


    // Follows foreground/background changes and refreshes the profile when an activity resumes.
    public final HandlerRegistry.LifecycleListener lifecycleListener = new HandlerRegistry.LifecycleListener() {
        @Override
        public void onStateChanged(HandlerRegistry.AppState oldState,
                                   HandlerRegistry.AppState currentState) {
            // Every move into FOREGROUND starts a new session, so campaign matching and launch
            // events follow each return to the app, not just the first launch.
            SdkCoordinator.this.foreground = currentState == HandlerRegistry.AppState.FOREGROUND;
            if (currentState == HandlerRegistry.AppState.FOREGROUND) {
                SdkCoordinator.this.startSession();
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            PreferenceStore storage = SdkCoordinator.getStorage(activity);
            // Tracking switched off by the remote config's data collector counts as opted out.
            boolean inOptOutState = !storage.getDataCollector().isTrackingEnabled();
            DefaultDeviceInfo holder = new DefaultDeviceInfo(activity);
            CapabilityChecker checker = new CapabilityChecker(activity,holder);
            // Auto-unboxed in the condition below, so a null result from the checker would throw
            // here.
            Boolean isEnabled = checker.hasGeofenceCapability();

            // The profile is refreshed on resume only when the geofencing capability check passes
            // and the user has not opted out.
            if (isEnabled && !inOptOutState) {
                SdkCoordinator.getInstance(activity)
                        .refreshProfile(true, true, null);
            }
        }
    };

    /**
     * Converts the context to the application context first, so the coordinator's weak reference
     * never holds the caller's activity. The first call also runs an implicit fetchConfig, which
     * is throttled by lastGetUserDetailsTime.
     */
    public static SdkCoordinator getInstance(Context context) {
        context = context.getApplicationContext();
        if (instance == null) {
            instance = new SdkCoordinator(context);
            instance.fetchConfig(true);
        }

        return instance;
    }

    /**
     * Opens both event stores before the EventTracker is built, because the tracker is handed
     * eventCache. Registering the push receiver and replacing the default uncaught exception
     * handler are side effects of every construction.
     */
    public SdkCoordinator(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.httpClient = MinevelSdk.getInstance().getRequestQueueClient();
        this.attributionTracker = new DeepLinkManager();
        this.eventStore = EventStore.obtainInstance(context);
        this.eventStore.open();

        this.eventCache = app.event.cache.EventStore.getInstance(context);
        this.eventCache.open();

        this.eventTracker = new EventTracker(context, this.httpClient, 5L, this.eventCache);
        // The push receiver is registered every time a coordinator is built.
        PushReceiverRegistry.get(context).register();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this.contextRef.get()));
    }

    /**
     * The flags are OR-ed per status. For example, unread=true and deleted=true returns both
     * UNREAD and DELETED messages, while all three false returns an empty array.
     */
    public static InboxMessage[] getInboxMessages(boolean unread, boolean read, boolean deleted) {
        List<InboxMessage> list = new ArrayList<>();
        for (InboxMessage message : InboxMessage.inboxes.values()) {
            if (unread && message.status == InboxMessage.Status.UNREAD
                    || read && message.status == InboxMessage.Status.READ
                    || deleted && message.status == InboxMessage.Status.DELETED) {
                list.add(message);
            }
        }
        InboxMessage[] messages = new InboxMessage[list.size()];
        list.toArray(messages);
        return messages;
    }

    /**
     * The manager is created on demand, then pointed at the resumed activity so campaigns have an
     * activity to draw on; nothing happens before the coordinator exists.
     */
    public static void handleActivityResume(Activity activity) {
        SdkCoordinator.initInAppManager(activity.getApplication());
        if (instance != null && instance.inAppManager != null) {
            instance.inAppManager.setCurrentActivity(activity);
        }

    }

    /**
     * Idempotent: a second call keeps the existing InAppManager and its campaigns.
     */
    public static void initInAppManager(Application application) {
        if (SdkCoordinator.instance == null) {
            Logger.error("initialize InAppManager but coordinator not initialized");
        } else {
            if (SdkCoordinator.instance.inAppManager == null) {
                SdkCoordinator.instance.inAppManager = new InAppManager(application);
            }

        }
    }

    /**
     * The registry starts in BACKGROUND, so no session begins until a real foreground transition
     * or setupRecommendation finds the state FOREGROUND.
     */
    public static void init(Application application,
                            String appId, String senderId) {
        senderId = senderId == null ? "YOUR_SENDER_ID" : senderId;
        HandlerRegistry.init(application, HandlerRegistry.AppState.BACKGROUND);
        SdkCoordinator.initializeSdk(application.getApplicationContext(), appId, senderId);
        // After initializeSdk, which creates the coordinator the InAppManager is attached to.
        SdkCoordinator.initInAppManager(application);
    }

    /**
     * The ids go to preferences before fetchConfig runs, because fetchConfig reads them from there
     * rather than from the static fields. An existing coordinator loses its lifecycle listener
     * here, so setupRecommendation's hasListener check fails and it re-adds the listener, possibly
     * starting a session.
     */
    public static void initializeSdk(Context context, String newAppId, String newSenderId) {
        appId = newAppId;
        senderId = newSenderId;

        SdkHelper.setStringPreference("appId",newAppId,context);
        SdkHelper.setStringPreference("senderId",newSenderId,context);

        SdkHelper.setBooleanPreference("pushNotificationStorageEnabled", false, context);

        SessionTracker.instance.init(context);

        if (instance == null) {
            Logger.debug("Inside initializeSdk : qg object is null creating new object");
            instance = new SdkCoordinator(context);
        } else {
            Logger.debug("Inside initializeSdk : qg object is not null");
            HandlerRegistry.getInstance().removeListener(instance.lifecycleListener);
        }
        // Expired rows are dropped on every initialization, whether or not the coordinator was
        // just built.
        instance.eventStore.deleteExpired();

        // -1 marks an unset preference, so a window the app set earlier is kept. Fresh installs
        // get 3600 seconds for views and 86400 seconds for clicks.
        if (SdkHelper.getLongPreference(context, "attributionWindow", -1L) == -1L) {
            instance.setAttributionWindow(3600L);
        }

        if (SdkHelper.getLongPreference(context, "clickAttributionWindow", -1L) == -1L) {
            instance.setClickAttributionWindow(86400L);
        }
        // Explicit fetch: bypasses the 12-hour throttle that applies to the implicit fetch from
        // getInstance.
        instance.fetchConfig(false);
    }

    /**
     * Does nothing beyond logging until initializeSdk has stored a non-empty appId and senderId.
     * Implicit calls are skipped when the last user-details request is under 43200 seconds old;
     * for example, last=1000 and now=40000 gives a gap of 39000, so it returns early.
     */
    public void fetchConfig(boolean implicit) {
        Context context = contextRef.get();
        if (context == null) {
            Logger.debug("initialize but no context: %b", implicit);
            return;
        }
        String appId = SdkHelper.getSdkPreferences(context).getString("appId", "");
        String senderId = SdkHelper.getSdkPreferences(context).getString("senderId", "");

        if (senderId.isEmpty() || appId.isEmpty()) {
            Logger.debug("Please call initializeSdk function in onCreate() method");
        } else {
            this.appId = appId;
            this.senderId = senderId;
            if (implicit) {
                long lastFetched = SdkHelper.getSdkPreferences(context).getLong("lastGetUserDetailsTime", 0L);
                if (SdkHelper.currentTimeSeconds() - lastFetched < 43200L) {
                    Logger.info("initialize (implicit, not fetch): appId=%s, minevelId=%s, senderId=%s", this.appId, this.getMinevelIdString(), this.senderId);
                    return;
                }
            }

            Logger.info("initialize: implicit=%b, appId=%s, minevelId=%s, senderId=%s", implicit, this.appId, this.getMinevelIdString(), this.senderId);
            // Resets the request time before fetching config, so the throttle counts from this
            // attempt even if later steps fail.
            this.eventTracker.refreshAdvertisingId(false);
            SdkHelper.requestUserDetails(context);
            SdkHelper.setLongPreference("lastGetUserDetailsTime", SdkHelper.currentTimeSeconds(), context);
            // Captured before the fetch so the success callback can tell whether the remote config
            // flipped the tracking setting.
            final boolean tracking = getStorageInstance(context).getDataCollector().isTrackingEnabled();

            // Forces a fresh remote config only for explicit calls made after the SDK has left its
            // Created state.
            boolean isForceRefresh = !implicit && minevel.core.MinevelSdk.getState().getValue() != minevel.core.MinevelSdk.SdkStatus.Created;

            MinevelSdk.getInstance().getRemoteConfigClient().fetchRemoteConfig(
                    context,
                    appId,
                    isForceRefresh,
                    new Function1<RemoteConfig, Unit>() {
                        public Unit invoke(RemoteConfig config) {
                            Logger.debug("remote config fetched");
                            SdkCoordinator.this.attributionTracker.resetAttribution();
                            SdkCoordinator.this.eventTracker.updateBatchInterval();
                            // Passes true only when the new config has a data collector and its
                            // tracking flag differs from the captured value.
                            SdkCoordinator.this.eventTracker.refreshAdvertisingId(config.getDataCollector() != null && tracking != config.getDataCollector().isTrackingEnabled());

                            if (config.getDataCollector() != null && config.getDataCollector().isReferrerEnabled()) {
                                SdkCoordinator.this.eventTracker.collectInstallReferrer();
                            }

                            // Both the success and failure paths run setupRecommendation, so the
                            // lifecycle listener and inboxes are set up even when the config fetch
                            // fails.
                            SdkCoordinator.this.setupRecommendation(appId, getMinevelId(SdkCoordinator.this));
                            Context ctx = contextRef.get();
                            if (ctx != null) {
                                PushAmplification.apply(ctx, config);
                            }

                            return null;
                        }
                    },
                    new Function1<Throwable, Unit>() {
                        public Unit invoke(Throwable cause) {
                            SdkCoordinator.this.setupRecommendation(appId, getMinevelId(SdkCoordinator.this));
                            return null;
                        }
                    });
        }
    }

    public static WeakReference<Context> getContextRef(SdkCoordinator coordinator) {
        return coordinator.contextRef;
    }

    public static String getAppId() {
        return appId;
    }

    public void loadNotifications(final SdkDelegate delegate) {
        Context context = contextRef.get();
        if (context != null) {
            // Needs a live context; without one the delegate is never called.
            InboxMessage.fetchInBackground(context, delegate);
        }
    }

    /**
     * Without a context this returns a fresh DataTrackingConfig instead of stored details.
     */
    public DataTrackingConfig getUserDetails() {
        Context context = contextRef.get();
        if (context != null) {
            return new UserDetailsStore(contextRef.get(), eventTracker).load();
        } else {
            return new DataTrackingConfig();
        }
    }

    public void saveUserDetails(DataTrackingConfig userDetails) {
        Context context = contextRef.get();
        if (context != null) {
            new UserDetailsStore(contextRef.get(), eventTracker).save(userDetails);
        }

    }

    /**
     * Deep links are processed only after user details have loaded. The "aiq_intent_handled" extra
     * marks the intent so later resumes of the same activity skip it. If reading or setting the
     * extra throws, it retries after 100 ms: retries run at counts 1 to 4, and the fifth failure
     * gives up and resets the count.
     */
    public void handleActivityIntent(Activity activity) {

        if(!getUserDetails().isLoaded()){
            linkRetryCount = 0;
            return;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            Logger.debug("process activity intent but no intent: %s", activity);
            linkRetryCount = 0;
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            linkRetryCount = 0;
            return;
        }

        try {
            if(intent.getBooleanExtra("aiq_intent_handled", false)){
                return;
            }
            intent.putExtra("aiq_intent_handled", true);
        } catch (Throwable error) {
            Logger.error(error, "process activity intent failed");
            linkRetryCount += 1;

            if(linkRetryCount < 5) {
                Logger.debug("retry process activity intent: %d", linkRetryCount);
                Dispatcher.postDelayed(100L, () -> retryActivityIntent(activity));
                return;
            } else {
                Logger.debug("retry process activity intent failed");
                linkRetryCount = 0;
                return;
            }
        }

        // Reached only on the first handling of an intent that has a data URI.
        linkRetryCount = 0;
        handleUri(uri);
    }

    public final void retryActivityIntent(Activity activity) {
        this.handleActivityIntent(activity);
    }

    /**
     * Builds a new device info and checker on each call rather than caching the answer.
     */
    public final Boolean hasGeofenceCapability(Context context) {
        DefaultDeviceInfo holder = new DefaultDeviceInfo(context);
        CapabilityChecker checker = new CapabilityChecker(context, holder);
        return checker.hasGeofenceCapability();
    }

    public void refreshDeviceData() {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }
        DeviceData.refresh(context);
    }

    /**
     * Click and follower parsing errors are caught and logged so the deep link still goes to the
     * attribution tracker afterwards. Click handling runs only when handleLineUser found both user
     * parameters.
     */
    public void handleUri(Uri uri) {
        try {
            if (this.handleLineUser(uri)) {
                this.handleClickUrl(uri);
            }
            this.handleFollowerParams(uri);
        } catch (Throwable error) {
            Logger.error(error, "handle url cookie sync failed: %s", uri);
        }

        this.attributionTracker.handleDeepLink(contextRef.get(), uri);
    }

    // A LINE link carries "<notificationId>.click" in aiqua_attr when it came from a notification.
    public void handleClickUrl(Uri uri) {
        try {
            String aiquaAttr = uri.getQueryParameter("aiqua_attr");
            if(aiquaAttr != null && !aiquaAttr.trim().isEmpty()) {
                String[] splittedAiquaAttr = aiquaAttr.split("\\.");
                boolean isNotificationClicked = false;
                if(splittedAiquaAttr.length >= 2 && !splittedAiquaAttr[0].trim().isEmpty() &&
                        (splittedAiquaAttr[1].equalsIgnoreCase("click"))){
                    long notificationId = Long.parseLong(splittedAiquaAttr[0]);
                    if(contextRef.get() != null) {
                        SdkHelper.saveLastClickNotification(contextRef.get(), notificationId);
                        SdkHelper.saveLastNotification(contextRef.get(), notificationId);
                    }
                    JSONObject params = new JSONObject().put("notificationId", notificationId);
                    trackEvent("notification_clicked", params);
                    isNotificationClicked = true;
                }

                JSONObject params = new JSONObject();
                params.put("url",uri.toString());

                for (String key : UtmParams.UTM_KEYS) {
                    String value = uri.getQueryParameter(key);
                    if (value != null && !value.trim().isEmpty()) {
                        params.put(key, value);
                    }
                }
                if (isNotificationClicked) {
                    trackEvent("qg_line_click", params);
                }
            }
        } catch (JSONException error) {
            Logger.error(error, "error in handle Line URL");
        } catch (NumberFormatException error) {
            Logger.error(error, "Notification ID can not be converted to long");
        }
    }

    /**
     * Synchronized so two renewals cannot interleave their clear and restore steps. Pending events
     * are flushed before the stores are wiped. The in-app campaigns, notification list, inboxes,
     * both event stores and tracker cache are then cleared before a new user id is created.
     */
    public synchronized void renewMinevelId() {
        Context context = contextRef.get();
        if (context == null) {
            Logger.debug("renew Minevel Id but no context");
        } else {
            Logger.debug("start renewing Minevel Id");
            this.flushPendingEvents();
            // The remote config snapshot, the install facts (first launch time, install
            // referrer collected) and the data-tracking settings are read before clearStoredData and written back afterwards, so
            // a renewal keeps them. Reordering these steps would lose them.
            Map remoteConfig = MinevelSdk.getInstance().getRemoteConfigClient().toBackupMap(context);
            long oldFirstLaunchTime = getStorageInstance(context).getFirstOpenTime();
            boolean oldReferrerCollected = getStorageInstance(context).isInstallReferrerCollected();
            DataTrackingConfig oldUserDetails = getUserDetails();
            getStorageInstance(context).clearStoredData();
            if (inAppManager != null) {
                inAppManager.clearCampaigns();
            }
            NotificationJobIntentService.clearNotificationList();
            InboxMessage.clearInboxes();
            InboxMessage.loadInboxes(context);
            eventStore.deleteAll();
            this.eventCache.deleteAllEvents();
            eventTracker.clearCachedData();

            long minevelId = SdkHelper.createUserId(context);
            // Written back after the reset from the static ids, so fetchConfig still finds them in
            // preferences.
            SdkHelper.setStringPreference("appId", appId, context);
            SdkHelper.setStringPreference("senderId", senderId, context);

            getStorageInstance(context).setFirstOpenTime(oldFirstLaunchTime);
            getStorageInstance(context).setInstallReferrerCollected(oldReferrerCollected);
            saveUserDetails(oldUserDetails);
            MinevelSdk.getInstance().getRemoteConfigClient().restoreBackupItems(context, remoteConfig);
            Logger.info("finish renewing Minevel Id: appId=%s, minevelId=%s, senderId=%s", appId, minevelId, senderId);
            // Ends like startSession: callbacks, sdkVersion, user details request and profile
            // refresh run for the new id, but no launch events are tracked.
            SdkHelper.registerCallbacksAsync(context);
            this.saveValue("sdkVersion", SdkHelper.getSdkVersion());
            SdkHelper.requestUserDetails(context);
            SdkHelper.setLongPreference("lastGetUserDetailsTime", SdkHelper.currentTimeSeconds(), context);
            this.refreshProfile(true, this.hasGeofenceCapability(context), null);
        }
    }

    /**
     * Ensures an InAppManager exists before the fetch, because the success handler passes
     * campaigns to it. The callback runs only on success, after campaigns, geofences and the
     * remote message are handled. On error only a warning is logged and the callback is never
     * called.
     */
    public void refreshProfile(Boolean inApp, Boolean geofencing,
                               CompletionCallback callback) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        Application application = (Application) context.getApplicationContext();
        SdkCoordinator.initInAppManager(application);
        (new UserServer(application, httpClient)).fetch(inApp, geofencing, new Function1() {
            public Unit invoke(Object value) {
                return this.handleUserDetails((JSONObject) value);
            }

            private Unit handleUserDetails(JSONObject json) {
                SdkCoordinator.getInAppManager(SdkCoordinator.this).receiveCampaigns(json);
                GeofenceManager.getInstance().updateGeofences(json);
                SdkCoordinator.dispatchRemoteMessage(SdkCoordinator.this, json);
                if (callback != null) {
                    callback.onComplete();
                }

                return null;
            }
        }, new Function1() {
            public Unit invoke(Object value) {
                return this.handleUserDetailsError((Throwable) value);
            }

            private Unit handleUserDetailsError(Throwable error) {
                Logger.warning("User server fetching error %s, using cache data", error);
                return null;
            }
        });
    }

    public static InAppManager getInAppManager(SdkCoordinator coordinator) {
        return coordinator.inAppManager;
    }

    public String getDeviceIdentifier() {
        Context context = this.contextRef.get();
        // An empty string, not null, signals a lost context.
        return context == null ? "" : DeviceData.getDeviceId(context);
    }

    public static Long getMinevelId(SdkCoordinator sdkCoordinator) {
        return sdkCoordinator.getMinevelId();
    }

    public String getMinevelIdString() {
        Long minevelId = this.getMinevelId();
        // Empty when there is no context, so log lines never print "null".
        return minevelId == null ? "" : minevelId.toString();
    }

    public final Long getMinevelId() {
        // Reads the stored user id and creates one if missing, so after renewMinevelId this
        // returns the new id.
        return this.contextRef.get() == null ? null : SdkHelper.getOrCreateUserId(this.contextRef.get());
    }

    public final Long getLastNotificationId() {
        return this.getStoredNotificationId("lastNotification", "attributionWindow", 3600L);
    }

    public final Long getLastClickedNotificationId() {
        return this.getStoredNotificationId("lastClickNotification", "clickAttributionWindow", 86400L);
    }

    // Returns the stored notification id only while it is still inside its attribution window.
    public final Long getStoredNotificationId(String key, String windowKey, long defaultWindow) {
        Context context = this.contextRef.get();
        if (context == null) {
            return 0L;
        } else {
            String lastNotification = SdkHelper.getSdkPreferences(context).getString(key, "");
            if (lastNotification.isEmpty()) {
                return null;
            } else {
                try {
                    long attributionWindow = SdkHelper.getSdkPreferences(context).getLong(windowKey, defaultWindow);
                    JSONObject jsonObject = new JSONObject(lastNotification);
                    long notificationTimestamp = jsonObject.optLong("time", 0L);
                    return SdkHelper.currentTimeSeconds() - notificationTimestamp < attributionWindow ? jsonObject.optLong("id") : null;
                } catch (JSONException error) {
                    Logger.error(error, "JSONException in getting the notification id from preferences");
                    return null;
                }
            }
        }
    }

    /**
     * Without a recommendation endpoint the recommendation field stays as it was and
     * getRecommendation only logs. The lifecycle listener is added only if absent, so repeated
     * fetches never register it twice. A session starts immediately only when the registry is
     * already in FOREGROUND.
     */
    public final void setupRecommendation(String appId, Long minevelId) {
        Context context = this.contextRef.get();
        if (context != null) {
            String recUrl = getStorageInstance(context).getRecommendationEndpoint();
            if (SdkHelper.isNonEmpty(recUrl)) {
                recommendation = new RecommendationServiceImpl(recUrl, appId, minevelId, httpClient);
            } else {
                Logger.error("recommendation url is invalid");
            }

            InboxMessage.loadInboxes(context);
            HandlerRegistry handlerRegistry = HandlerRegistry.getInstance();
            if (!handlerRegistry.hasListener(lifecycleListener)) {
                handlerRegistry.addListener(lifecycleListener);
                if (handlerRegistry.getState() == HandlerRegistry.AppState.FOREGROUND) {
                    Logger.debug("initialize and start session");
                    startSession();
                }
            }

        }
    }

    /**
     * Order matters: first_app_launched is tracked, once only while firstLaunchTime is 0, before
     * app_launched. firstLaunchTime is stored in milliseconds. The immediate campaign is shown
     * only after a successful profile refresh, so freshly received campaigns are matched.
     */
    public final void startSession() {
        Logger.debug("start session");
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        eventTracker.refreshAdvertisingId(false);
        if (SdkHelper.getLongPreference(context,
                "firstLaunchTime",
                0L) == 0L) {
            SdkHelper.setLongPreference("firstLaunchTime", System.currentTimeMillis(), context);
            this.trackEventName("first_app_launched");
        }
        this.trackEventName("app_launched");
        attributionTracker.recordAppLaunch(context);
        SdkHelper.registerCallbacksAsync(context);
        this.saveValue("sdkVersion", SdkHelper.getSdkVersion());
        this.refreshProfile(true, this.hasGeofenceCapability(context), () -> {
            this.showImmediateCampaign(context);
        });
    }

    /**
     * Campaign priority: an immediate campaign wins. Otherwise a first_app_launched campaign is
     * tried once per install (the flag is set even when nothing matches). app_launched is tried
     * only if neither showed.
     */
    public final void showImmediateCampaign(Context context) {
        boolean isCampaignShown = false;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("display", "immediately");
            isCampaignShown = this.inAppManager.matchEvent("aiq_immediate_campaign", jsonObject);
        } catch (JSONException jsonException) {
            Logger.warning(jsonException, "Error in displaying immediate campaign");
        }

        if (!isCampaignShown) {
            if (!getStorageInstance(context).isFirstLaunchRecorded()) {
                isCampaignShown = this.inAppManager.matchEvent("first_app_launched", null);
                getStorageInstance(context).markFirstLaunchRecorded();
            }

            if (!isCampaignShown) {
                this.inAppManager.matchEvent("app_launched", null);
            }

        }
    }

    public static PreferenceStore getStorage(Context context) {
        return getStorageInstance(context);
    }

    /**
     * Synchronized lazy creation; later calls reuse the first instance whatever context they pass.
     */
    public static synchronized PreferenceStore getStorageInstance(Context context) {
        if (storage == null) {
            storage = new PreferenceStore(context);
        }

        return storage;
    }

    public void flushPendingEvents() {
        Logger.debug("flush");
        // Only asks the tracker to flush; renewMinevelId calls this before wiping the stores.
        this.eventTracker.triggerFlush();
    }

    public void handleRealtimeCampaign(JSONObject campaign) {
        if (this.inAppManager == null) {
            Logger.warning("Failed to handle realtime campaign since inAppManager is null.");
        } else {
            this.inAppManager.receiveImmediateCampaign(campaign);
        }
    }

    public void setInAppEnabled(boolean inAppEnabled) {
        if (this.inAppManager == null) {
            Logger.warning("Failed to set in-app campaigns since inAppManager is null.");
        } else {
            this.inAppManager.setCampaignVisible(inAppEnabled);
        }
    }

    public void hideInAppCampaigns() {
        if (this.inAppManager == null) {
            Logger.warning("Failed to hide in-app campaigns since inAppManager is null.");
        } else {
            this.inAppManager.removeCurrentCampaign();
        }
    }

    public static void dispatchRemoteMessage(SdkCoordinator coordinator, JSONObject body) {
        coordinator.processRemoteMessage(body);
    }

    /**
     * Failures, including ones from PushAmplification, are caught and logged so the profile
     * refresh handler that calls this never throws.
     */
    public final void processRemoteMessage(JSONObject body) {
        try {
            Context context = contextRef.get();
            if (context == null) {
                Logger.debug("Skip handling remote message due to lost of context.");
                return;
            }

            // The stored exit push is read before the push booster runs, so the check sees the
            // value as it was before this message. Only the first exit-push is kept; later ones
            // are ignored while a value is stored.
            String firstExitPush = getStorageInstance(context).getFirstExitPush();
            PushAmplification.process(context, body);
            if (firstExitPush.isEmpty() && body.has("exit-push")) {
                JSONObject exitPush = body.optJSONObject("exit-push");
                Logger.debug("First exit push message: %s", exitPush);
                if (exitPush != null) {
                    getStorageInstance(context).setFirstExitPush(exitPush.toString());
                }
            }
        } catch (Exception exception) {
            Logger.error(exception, "Exception in fetch/add first exit push");
        }
    }

    /**
     * Attaches the last notification ids by default; use trackEventNoValue to skip them.
     */
    public void trackEvent(String eventName, JSONObject parameters) {
        this.trackEventFull(eventName, parameters, null, null);
    }

    public void trackEventWithValue(String eventName, JSONObject parameters, Double value) {
        this.trackEventFull(eventName, parameters, value, null);
    }

    public void trackEventFull(String eventName, JSONObject parameters, Double value, String valueCurrency) {
        this.dispatchEvent(eventName, parameters, value, valueCurrency, true);
    }

    public void trackEventNoValue(String eventName, JSONObject parameters,
                                  boolean attachNotificationIds) {
        this.trackEventWithOptions(eventName, parameters, null,
                null, attachNotificationIds);
    }

    public void trackEventName(String eventName) {
        this.trackEventFull(eventName, null, null, null);
    }

    public void trackEventWithOptions(String eventName, JSONObject parameters, Double value, String valueCurrency, boolean attachNotificationIds) {
        this.dispatchEvent(eventName, parameters, value, valueCurrency, attachNotificationIds);
    }

    /**
     * Invalid names and a lost context drop the event silently apart from a warning. Attribution
     * keys in ATTRIBUTION_KEY_SET go under a nested "ads" object, others go at the top level.
     * Launch events skip campaign matching here because showImmediateCampaign handles them. In the
     * background, matching is retried after 1000 ms and shown only if the app is foreground by
     * then.
     */
    public final void dispatchEvent(String eventName, JSONObject parameters, Double value, String valueCurrency, boolean attachNotificationIds) {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                if (this.isValidEventName(eventName)) {
                    if ("notification_clicked".equalsIgnoreCase(eventName)) {
                        notificationClicked = false;
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("eventName", eventName);
                    jsonObject.put("parameters", parameters);
                    JSONObject attribution = this.attributionTracker.getAttribution(context);
                    String[] attributionKeys;
                    int keyCount;
                    int index;
                    String key;
                    if (attribution != null) {
                        attributionKeys = UtmParams.ATTRIBUTION_KEYS;
                        keyCount = attributionKeys.length;

                        for (index = 0; index < keyCount; ++index) {
                            key = attributionKeys[index];
                            Object attributionValue = attribution.opt(key);
                            if (attributionValue != null) {
                                if (UtmParams.ATTRIBUTION_KEY_SET.contains(key)) {
                                    JSONObject adsJson = jsonObject.optJSONObject("ads");
                                    if (adsJson == null) {
                                        adsJson = new JSONObject();
                                    }

                                    adsJson.put(key, attributionValue);
                                    jsonObject.put("ads", adsJson);
                                } else {
                                    jsonObject.put(key, attributionValue);
                                }
                            }
                        }
                    }

                    // org.json removes a key when put with null, so events without a value carry
                    // no "vts", just as null parameters leave out "parameters".
                    jsonObject.put("vts", value);
                    // Only a three-character code such as "USD" is kept; any other length is
                    // dropped.
                    if (valueCurrency != null && valueCurrency.length() == 3) {
                        jsonObject.put("vtsCurr", valueCurrency);
                    }

                    if (attachNotificationIds) {
                        Long notificationId = this.getLastNotificationId();
                        if (notificationId != null) {
                            jsonObject.put("notificationId", notificationId);
                            // Marks the event as a drip push when the stored "dp" id equals the
                            // attributed notification id.
                            if (SdkHelper.getLongPreference(context, "dp", 0L) == notificationId) {
                                jsonObject.put("dripPush", true);
                            }
                        }

                        Long lastClickedNotificationId = this.getLastClickedNotificationId();
                        if (lastClickedNotificationId != null) {
                            jsonObject.put("lastClkdNotId", lastClickedNotificationId);
                        }
                    }

                    long eventTimestamp = System.currentTimeMillis();
                    String eventUuid = UUID.randomUUID().toString();
                    jsonObject.put("uuid", eventUuid);
                    // The server timestamp is in whole seconds, for example 1700000000123 ms
                    // becomes 1700000000.
                    jsonObject.put("qgts", eventTimestamp / 1000L);
                    this.eventTracker.trackEvent(jsonObject);
                    LoggedEvent event = new LoggedEvent(eventName, eventTimestamp, jsonObject);
                    this.eventStore.insert(event);
                    this.eventStore.trimOverflow();
                    boolean isFirstLaunchOrAppLaunch = eventName.equalsIgnoreCase("app_launched") || eventName.equalsIgnoreCase("first_app_launched");
                    if (this.inAppManager != null && !isFirstLaunchOrAppLaunch) {
                        if (this.foreground) {
                            this.inAppManager.matchEvent(eventName, parameters);
                        } else {
                            Logger.debug("match and display (delay): %s, %s", eventName, parameters);
                            Dispatcher.postDelayed(1000L, () -> {
                                this.displayCampaign(eventName, parameters);
                            });
                        }
                    }

                    return;
                }
            } catch (Throwable error) {
                Logger.error(error, "Error in sending event: %s, %s, %s, %s, %b", eventName, parameters, value, valueCurrency, attachNotificationIds);
            }
        }
    }

    public final void displayCampaign(String eventName, JSONObject parameters) {
        if (this.foreground) {
            this.inAppManager.matchEvent(eventName, parameters);
        } else {
            Logger.debug("match and display but in background: %s, %s", eventName, parameters);
        }

    }

    /**
     * A name of exactly 64 characters passes; 65 or any dot fails.
     */
    public final boolean isValidEventName(String eventName) {
        if (eventName == null) {
            return false;
        } else if (eventName.contains(".")) {
            Logger.warning("eventName should not contain \".\" ");
            return false;
        } else if (eventName.length() > 64) {
            Logger.warning("eventName should be maximum of 64 characters");
            return false;
        } else {
            return true;
        }
    }

    public void trackException(JSONObject parameters) {
        this.trackEventFull("qg_exception", parameters, null, null);
    }

    public void setUserId(String value) {
        this.setUserAttribute("user_id", value);
    }

    public void setEmail(String value) {
        this.setUserAttribute("email", value);
    }

    public void setBadgeCount(int value) {
        Context context = this.contextRef.get();
        if (context != null) {
            DeviceData.setBadge(context, value);
        }
    }

    public void setName(String value) {
        this.setUserAttribute("name", value);
    }

    public void setFirstName(String value) {
        this.setUserAttribute("first_name", value);
    }

    public void setLastName(String value) {
        this.setUserAttribute("last_name", value);
    }

    public void setYearOfBirth(int value) {
        this.setUserAttribute("year_of_birth", value);
    }

    public void setMonthOfBirth(int value) {
        this.setUserAttribute("month_of_birth", value);
    }

    public void setDayOfBirth(int value) {
        this.setUserAttribute("day_of_birth", value);
    }

    public void setPhoneNumber(String value) {
        this.setUserAttribute("phoneNo", value);
    }

    public void setCity(String value) {
        this.setUserAttribute("city", value);
    }

    public void setAttribute(String key, Object value) {
        this.setUserAttribute(key, value);
    }

    public void setUserProfile(JSONObject profile) {
        this.eventTracker.setUserDetails(profile);
    }

    public void saveValue(String key, Object value) {
        this.eventTracker.setProfile(key, value);
    }

    /**
     * Null is stored as JSONObject.NULL so the attribute is explicitly cleared. Values that are
     * not JSON primitives are dropped without a message.
     */
    public final void setUserAttribute(String key, Object value) {
        if ("gcmId".equals(key)) {
            Logger.warning("Keys cannot be %s", "gcmId");
        }

        if (value == null) {
            this.saveValue(key, JSONObject.NULL);
        } else if (SdkHelper.isJsonPrimitive(value)) {
            this.saveValue(key, value);
        }

    }

    public void setMaxStoredNotifications(long value) {
        Context context = this.contextRef.get();
        if (context != null) {
            SdkHelper.setLongPreference("maxNumStoredNotifications", value, context);
        }
    }

    /** Removes the stored push notification at this index (Flutter's deleteStoredNotificationAtIndex). */
    public void removeStoredNotification(int index) {
        Context context = this.contextRef.get();
        if (context != null) {
            NotificationStore.remove(context, index);
        }
    }

    /** The stored push notifications as a JSON array text; "" without a context. */
    public String getStoredNotificationString() {
        Context context = this.contextRef.get();
        return context != null ? NotificationStore.getStoredNotificationString(context) : "";
    }

    /** Deletes every stored push notification (Flutter's deleteStoredNotifications). */
    public void clearStoredNotifications() {
        Context context = this.contextRef.get();
        if (context != null) {
            NotificationStore.clear(context);
        }
    }

    /**
     * Zero or negative falls back to 3600 seconds; the value is the window getLastNotificationId
     * compares against.
     */
    public void setAttributionWindow(long value) {
        Context context = this.contextRef.get();
        if (context != null) {
            if (value <= 0L) {
                Logger.error("Invalid attribution window. Use default value instead");
                value = 3600L;
            }

            SdkHelper.setLongPreference("attributionWindow", value, context);
        }
    }

    /**
     * Zero or negative falls back to 86400 seconds, the window used by
     * getLastClickedNotificationId.
     */
    public void setClickAttributionWindow(long value) {
        Context context = this.contextRef.get();
        if (context != null) {
            if (value <= 0L) {
                Logger.error("Invalid attribution window. Use default value instead");
                value = 86400L;
            }

            SdkHelper.setLongPreference("clickAttributionWindow", value, context);
        }
    }

    /**
     * A click that arrived before any listener was set is delivered now, once.
     */
    public void setNotificationListener(NotificationListener listener) {
        Logger.debug("set notification listener");
        this.notificationListener = listener;
        if (this.pendingNotification != null) {
            this.notifyNotificationClicked(this.pendingNotification);
            this.pendingNotification = null;
        }

    }

    public void clearEvents() {
        this.eventTracker.resetUserDetails();
    }

    public void setUtmCampaign(String value) {
        this.setUserAttribute("utmCampaign", value);
    }

    public void setUtmSource(String value) {
        this.setUserAttribute("utmSource", value);
    }

    public void setUtmMedium(String value) {
        this.setUserAttribute("utmMedium", value);
    }

    public void setUtmTerm(String value) {
        this.setUserAttribute("utmTerm", value);
    }

    public void setUtmContent(String value) {
        this.setUserAttribute("utmContent", value);
    }

    public void enablePushNotificationStorage() {
        Context context = this.contextRef.get();
        if (context != null) {
            SdkHelper.setBooleanPreference("pushNotificationStorageEnabled", true, context);
        }

    }

    /**
     * Returns true only when both _lnuid and _lnchid are present and non-blank after trimming,
     * saving both to the profile.
     */
    public boolean handleLineUser(Uri uri) {
        String uid = uri.getQueryParameter("_lnuid");
        String channelId = uri.getQueryParameter("_lnchid");
        if (uid != null && channelId != null) {
            uid = uid.trim();
            channelId = channelId.trim();
            if (!uid.isEmpty() && !channelId.isEmpty()) {
                this.saveValue("line_uid", uid);
                this.saveValue("line_channel_id", channelId);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Boolean.parseBoolean treats an absent parameter as false. The saved user and channel ids are
     * blanked only when both flags are "true".
     */
    public void handleFollowerParams(Uri uri) {
        String lineCookie = uri.getQueryParameter("aiq_id_line_not_follower");
        if (lineCookie != null) {
            this.saveValue("line_not_follower", Boolean.parseBoolean(lineCookie));
        }

        String qgCookie = uri.getQueryParameter("qg_not_follower");
        if (qgCookie != null) {
            this.saveValue("qg_not_follower", Boolean.parseBoolean(qgCookie));
        }

        if (Boolean.parseBoolean(lineCookie) && Boolean.parseBoolean(qgCookie)) {
            this.saveValue("line_uid", "");
            this.saveValue("line_channel_id", "");
        }

    }

    public void trackRecommendationImpression(JSONObject recommendationParameter) {
        if (recommendationParameter != null) {
            try {
                JSONObject parameters = new JSONObject();
                parameters
                        .put("scenario_id", recommendationParameter.optString("scenarioId"))
                        .put("model_id", recommendationParameter.optString("modelId"))
                        .put("recommendation_id", recommendationParameter.optString("recId"));
                JSONArray items = recommendationParameter.optJSONArray("items");
                String expType = recommendationParameter.optString("expType");
                // An impression needs an items array: one or more items, or an empty array with
                // expType "no_rec". A missing items array never counts.
                if (items != null && (items.length() >= 1 || "no_rec".equals(expType))) {
                    // attachNotificationIds is false, so no notification ids are attached to the
                    // impression.
                    this.trackEventNoValue("recommendation_impression", parameters, false);
                }
            } catch (JSONException error) {
                Logger.warning(error, "Error getting recommendation parameters");
            }

        }
    }

    public void getRecommendation(String scenarioId, String productId, JSONObject parameters, SdkDelegate delegate) throws JSONException {
        if (this.recommendation == null) {
            Logger.error("getRecommendationWithScenarioId() called while Minevel SDK is initializing or recommendation url is invalid");
        } else {
            // The wrapper tracks the impression first, then passes the result on through
            // SdkDelegate's own onEvent, built around the caller's delegate.
            this.recommendation.fetchRecommendation(scenarioId, productId, parameters, new SdkDelegate(delegate) {
                @Override
                public void onEvent(Object result) {
                    this.handleResult((JSONObject) result);
                }

                public void handleResult(JSONObject result) {
                    if (result != null) {
                        SdkCoordinator.this.trackRecommendationImpression(result);
                    }
                    super.onEvent(result);
                }
            });
        }
    }

    /**
     * All four ids must be non-empty, otherwise the click is only logged at debug level.
     */
    public void trackRecommendationClick(String scenario_id, String model_id, String product_id, String recommendation_id) {
        if (!SdkHelper.isNonEmpty(scenario_id) || !SdkHelper.isNonEmpty(model_id) || !SdkHelper.isNonEmpty(product_id) || !SdkHelper.isNonEmpty(recommendation_id)) {
            Logger.debug("Recommendation Clicked: invalid parameters");
        } else {
            try {
                JSONObject parameters = new JSONObject();
                parameters
                        .put("scenario_id", scenario_id)
                        .put("model_id", model_id)
                        .put("product_id", product_id)
                        .put("recommendation_id", recommendation_id);
                instance.trackEventNoValue("recommendation_clicked", parameters, false);
            } catch (JSONException error) {
                Logger.error(error, "Error Logging Recommendation Clicked");
            }

        }
    }

    /**
     * Without a listener only the latest payload is kept; a later click replaces an earlier one.
     * Keys in UtmParams.QG_PARAMS are removed from the payload data before the listener sees it. A
     * parse failure is logged and the listener is not called.
     */
    public void notifyNotificationClicked(JSONObject payload) {
        if (this.notificationListener == null) {
            Logger.debug("notify notification clicked but listener not set");
            this.pendingNotification = payload;
        } else {
            try {
                Logger.debug("notify notification clicked");
                NotificationPayload notificationPayload = NotificationPayload.parse(payload);
                Map data = notificationPayload.getData();
                if (data != null) {
                    String[] keys = UtmParams.QG_PARAMS;
                    int keyCount = keys.length;

                    for (int index = 0; index < keyCount; ++index) {
                        String key = keys[index];
                        data.remove(key);
                    }
                }

                this.notificationListener.onNotificationClicked(notificationPayload);
            } catch (Throwable error) {
                Logger.warning(error, "Invalid notification payload: %s", payload);
            }

        }
    }

    /**
     * Applies to the shared inbox store, so it needs no coordinator instance.
     */
    public static void setInboxRecordLimit(int limit) {
        InboxMessage.setRecordLimit(limit);
    }
}
