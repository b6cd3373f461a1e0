/*
 * Holds one shared SDK object that links the host app to several sub-SDKs: an inbox/in-app bridge,
 * a CymeNia tracker, an RMN ads bridge, two analytics sinks and a push service. create() must run
 * first, on the main thread of the main process, to store the Application and register a lifecycle
 * listener. configure() then moves setup onto an IO coroutine in configureApplication(), which
 * reads metadata, fetches remote config and, if that works, configures each sub-SDK from the
 * stored preferences. Progress is published through initState on the main thread, and a failed
 * fetch is retried after a delay or on the next app state change.
 */
package minevel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import app.cymenia.TrackingManager
import ads.AdsProvider
import com.syleza.sdk.DataTrackingConfig
import sink.EventTrackingSink
import sink.UserAttributeSink
import app.coordinator.SdkCoordinator
import app.coordinator.SdkHelper
import app.deeplink.AnalyticsEventSink
import app.deeplink.AnalyticsLogSink
import app.deeplink.NoopEventSink
import app.deeplink.NoopLogSink
import com.google.firebase.FirebaseApp
import app.geofence2.GeofenceManager
import app.inbox.InboxApi
import app.inbox.bridge.DeferredState
import app.inbox.bridge.InboxBridge
import app.core.CoreSdk
import app.notification.NotificationListener
import app.log.HandlerRegistry
import app.log.HandlerRegistry.AppState
import app.log.HandlerRegistry.LifecycleListener
import app.log.Logger
import app.log.Dispatcher.MainThread
import app.prefs.PreferenceStore
import app.pushapi.EmptyPushImpl
import app.push.PushServiceParams
import app.pushapi.PushApi
import api.Tracker
import ads.bridge.SponsoredAdsBridge
import ads.bridge.UninitializedAdsService
import minevel.core.ErrorCode
import minevel.core.NotInitializedException
import minevel.core.MinevelSdk.EventRecord
import minevel.core.MinevelSdk.SdkStatus
import com.minevel.aiqua.sdk.SessionTracker
import com.minevel.internal.push.PushServiceManager
import com.minevel.internal.push.MinevelPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.http.RequestQueueClient
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import java.util.concurrent.TimeUnit

/**
 * Each sub-SDK field starts as an inert placeholder and is replaced once its configuration is
 * known, so callers can use the getters at any time without null checks.
 */
class MinevelSdk {

    /**
     * Set only by create(). While it is null, most methods log a not-initialized error and return
     * early or store the value as pending.
     */
    private var application: Application? = null
    /**
     * The running configuration coroutine. configure() cancels it before starting a new one, and
     * it clears itself when it finishes.
     */
    private var configureJob: Job? = null
    /**
     * A copy of the map last passed to configure(). It is read by configureApplication() and
     * reused by retryConfigure.
     */
    private var configMap: Map<String, String>? = null
    /**
     * A config set before create(). create() saves it and then clears this field.
     */
    private var pendingDataTrackingConfig: DataTrackingConfig? = null

    /**
     * Goes from None to Created in create(), then to Configuring, and then to Ready or Error. It
     * is always written on the main thread through setState().
     */
    private val initState = MutableLiveData(SdkStatus.None)
    private val eventLiveData = MutableLiveData<EventRecord?>(null)
    /**
     * Until configureAiqua() succeeds, this is a DeferredState that records calls such as the
     * in-app visibility or opened links, so they can be replayed into the real InboxBridge.
     */
    private var sdkBridge: InboxApi = DeferredState()
    private var cymeNiaSdk: Tracker = TrackingManager()
    /**
     * Holds an UninitializedAdsService while no marketplace id is configured, and a
     * SponsoredAdsBridge otherwise.
     */
    private var rmnSdk: AdsProvider = UninitializedAdsService()
    private var dataTrackingSdk: UserAttributeSink = NoopLogSink()
    private var trackingConfigSdk: EventTrackingSink = NoopEventSink()
    /**
     * createPushService() replaces this once with a MinevelPush.
     */
    private var pushSdk: PushApi = EmptyPushImpl()

    /**
     * The first lambda runs when a background fetch (the endpoint path in fetchRemoteConfig)
     * finishes, so CymeNia and RMN are configured again from the new preferences. The second
     * lambda only logs the failure.
     */
    private val remoteConfigClient: RemoteConfigManager = RemoteConfigManager(
        {
            val app = getApplication()
            if (app == null) {
                Logger.instance.info("remote config fetched (async) but invalid application")
            } else {
                Logger.instance.info("remote config fetched (async)")
                configureCymeNia(app)
                configureRmn(app)
            }
        },
        { error ->
            Logger.instance.error(error as Throwable?, "fetch remote config failed (async)")
        }
    )
    private val requestQueueClient: RequestQueueClient = RequestQueueClient()

    /**
     * The value goes to whichever bridge type is current: it is stored while deferred, and passed
     * on directly once the InboxBridge exists.
     */
    fun setInAppCampaignVisible(visible: Boolean) {
        (sdkBridge as? DeferredState)?.storeInAppCampaignVisible(visible)
        (sdkBridge as? InboxBridge)?.setInAppCampaignVisible(visible)
    }

    /**
     * Keeps rmnSdk in line with the stored marketplace id. A missing config or an id of 0 removes
     * the bridge, a new id replaces it, and an unchanged id leaves it alone. Example: with a
     * bridge for id 5 and a config of 7, the old bridge gets startTracking() and a new bridge for
     * 7 is built. Calling it again with 7 does nothing.
     */
    fun configureRmn(application: Application) {
        val config = PreferenceStore(application).getRmnConfig()
        val marketPlaceId = config?.getMarketPlaceId() ?: 0
        if (marketPlaceId == 0) {
            if (rmnSdk !is UninitializedAdsService) {
                Logger.instance.info("remove RMN sdk: %s", marketPlaceId)
                (rmnSdk as? SponsoredAdsBridge)?.startTracking()
                rmnSdk = UninitializedAdsService()
            }
        } else if ((rmnSdk as? SponsoredAdsBridge)?.getMarketplaceId() != marketPlaceId) {
            Logger.instance.info("configure RMN: marketPlaceId=%s", marketPlaceId)
            (rmnSdk as? SponsoredAdsBridge)?.startTracking()
            rmnSdk = SponsoredAdsBridge(application, marketPlaceId)
        }
    }

    /**
     * Sends onBackground to each sub-SDK that is already configured. The placeholder types fail
     * the safe casts and are skipped.
     */
    fun releaseSdks() {
        val app = getAppContext()
        if (app != null) {
            SessionTracker.instance.release(app)
        }
        // Pending geofence records are flushed before the sub-SDK listeners get onBackground.
        GeofenceManager.getSharedInstance().flushRecords()
        (sdkBridge as? InboxBridge)?.getListener()?.onBackground()
        (rmnSdk as? SponsoredAdsBridge)?.getLifecycleListener()?.onBackground()
        (cymeNiaSdk as? TrackingManager)?.getLifecycleListener()?.onBackground()
    }

    fun getCymeNiaSdk(): Tracker {
        return cymeNiaSdk
    }

    fun getSdkBridge(): InboxApi {
        return sdkBridge
    }

    /**
     * Returns null before create(). After create(), the id comes from the SdkCoordinator.
     */
    fun getSdkUserId(): String? {
        val app = getAppContext()
        if (app == null) {
            return null
        }
        return SdkCoordinator.getInstance(app).getMinevelIdString()
    }

    /**
     * Before create(), a fresh default config is returned that is not linked to storage. After
     * create(), the stored user details are returned, and each later change on them is passed to
     * setDataTrackingConfigValue().
     */
    fun getDataTrackingConfig(): DataTrackingConfig {
        val app = application?.applicationContext
        if (app == null) {
            Logger.instance.info("get data tracking config but SDK not initialized")
            return DataTrackingConfig()
        }
        return SdkCoordinator.getInstance(app).getUserDetails().also { config ->
            // Changes made on the returned config are saved as they are made.
            config.tracker = DataTrackingConfig.Tracker { setDataTrackingConfigValue(it) }
        }
    }

    fun getStateLiveData(): MutableLiveData<SdkStatus> {
        return initState
    }

    /** The last event tracked, posted by the event sink as it records events. */
    fun getEventLiveData(): MutableLiveData<EventRecord?> {
        return eventLiveData
    }

    fun getPushSdk(): PushApi {
        return pushSdk
    }

    fun getRemoteConfigClient(): RemoteConfigManager {
        return remoteConfigClient
    }

    fun getRequestQueueClient(): RequestQueueClient {
        return requestQueueClient
    }

    fun getRmnSdk(): AdsProvider {
        return rmnSdk
    }

    fun getDataTrackingSdk(): UserAttributeSink {
        return dataTrackingSdk
    }

    fun getTrackingConfigSdk(): EventTrackingSink {
        return trackingConfigSdk
    }

    /**
     * Only the InboxBridge reacts to this. While it is still deferred, the pause is not recorded.
     */
    fun onAppPaused() {
        (sdkBridge as? InboxBridge)?.pauseInApp()
    }

    /**
     * Sends onForeground to the configured inbox, RMN and CymeNia listeners, in the same order
     * that releaseSdks() uses for onBackground.
     */
    fun onAppResumed() {
        getAppContext()
        (sdkBridge as? InboxBridge)?.getListener()?.onForeground()
        (rmnSdk as? SponsoredAdsBridge)?.getLifecycleListener()?.onForeground()
        (cymeNiaSdk as? TrackingManager)?.getLifecycleListener()?.onForeground()
    }

    /**
     * Runs on the IO coroutine started by configure(). It stops with an Error state if the
     * application info or the app id is missing. Otherwise it fetches remote config, and only a
     * successful fetch configures AIQUA, CymeNia and RMN before the state becomes Ready.
     */
    suspend fun configureApplication(application: Application) {
        val appInfo = MainThread.getApplicationInfo(application)
        if (appInfo == null) {
            Logger.instance.info("configure failed: %s, %s", application, this.configMap)
            setState(
                SdkStatus.Error,
                ErrorCode.ApplicationNotExist
            )
            return
        }
        // Only the exact text "true" gives true here, in any letter case. A missing or other value
        // gives false.
        val useMinevelFcmKey =
            (MainThread.getMetaData(
                "com.minevel.use_minevel_fcm_key",
                this.configMap,
                appInfo
            ))?.toBoolean() == true
        // The flavor and the endpoint are kept in the companion, so the static getters return them
        // even before this instance finishes setup.
        flavor = MainThread.getMetaData("com.minevel.internal.flavor", this.configMap, appInfo)
            ?: "production"
        val endpoint = MainThread.getMetaData(
            "com.minevel.internal.remoteconfig.endpoint",
            this.configMap,
            appInfo
        )
        sdkEndpoint = endpoint
        PushServiceManager
            .setup(
                PushServiceParams.Builder()
                    .useMinevelFcmKey(useMinevelFcmKey).build()
            )
        // The app id is read after push setup. A missing id still leaves push configured, but ends
        // with AppIdNotSet.
        val appId = MainThread.getMetaData("com.minevel.app_id", this.configMap, appInfo)
        if (appId == null) {
            Logger.instance.info(
                "configure but no app id: %s, %s, %s",
                flavor,
                application,
                this.configMap
            )
            setState(
                SdkStatus.Error,
                ErrorCode.AppIdNotSet
            )
            return
        }
        Logger.instance.info(
            "configure: %s, %s, %b, %s, %s, %s",
            flavor,
            appId,
            useMinevelFcmKey,
            endpoint,
            application,
            this.configMap
        )
        SdkHelper.setStringPreference("appId", appId, application)
        // A foreground app asks for a forced fetch. A background app lets the client choose.
        val force =
            (HandlerRegistry.getInstance().getState() == AppState.FOREGROUND)
        // This may suspend until the fetch callback fires (see fetchRemoteConfig), so the sub-SDKs
        // below are configured from preferences that the fetch has already written.
        val success = fetchRemoteConfig(application, appId, force)
        if (success) {
            SessionTracker.instance.onConfigured(application)
            // This passes the stored configMap field, not a parameter, so a retry uses the same
            // map as the first attempt.
            configureAiqua(application, appInfo, configMap)
            configureCymeNia(application)
            configureRmn(application)
            setState(SdkStatus.Ready)
        } else {
            setState(
                SdkStatus.Error,
                ErrorCode.FetchRemoteConfigFailed
            )
            // Schedule a single retry of the whole configuration
            MainThread.cancel(retryConfigure)
            MainThread.postDelayed(remoteConfigRetryDelay, retryConfigure)
        }
    }

    /**
     * Returns whether configuration may go on. Without a device backend endpoint it waits for the
     * fetch. With one, it starts the fetch and returns true at once.
     */
    suspend fun fetchRemoteConfig(
        application: Application,
        appId: String,
        force: Boolean
    ): Boolean {
        // A null result counts like false and takes the waiting path.
        if (remoteConfigClient.hasDeviceBackendEndpoint(application) != true) {
            Logger.instance.info("fetch remote config: %s, %b", appId, force)
            // Turns the success and failure callbacks into a Boolean result. Exactly one of them
            // has to call resume, or configureApplication() stays suspended.
            return suspendCoroutine { continuation ->
                remoteConfigClient.fetchRemoteConfig(application, appId, force, {
                    Logger.instance.info("remote config fetched")
                    continuation.resume(true)
                }, { error ->
                    Logger.instance.error(error as Throwable?, "fetch remote config failed")
                    continuation.resume(false)
                })
            }
        } else {
            // With an endpoint, the fetch runs in the background and success is reported at once.
            // Fresh values reach CymeNia and RMN later through the onFetchSuccess handler of
            // remoteConfigClient.
            Logger.instance.info("fetch remote config (async): %s, %b", appId, force)
            // The null callbacks leave the outcome to the handlers given to remoteConfigClient
            // when it was built.
            remoteConfigClient.fetchRemoteConfig(application, appId, force, null, null)
            return true
        }
    }

    /**
     * Posted 10 minutes after a failed fetch, or run at once by the lifecycle listener. It
     * restarts the whole configure() with the last stored map.
     */
    private val retryConfigure: Runnable =
        Runnable {
            Logger.instance.info("retry configuring")
            configure(configMap)
        }

    /**
     * Registered with HandlerRegistry in create(). It handles foreground and background changes
     * and passes each created, started or resumed activity's intent to the SdkCoordinator.
     */
    private val lifecycleListener: LifecycleListener =
        object : LifecycleListener() {
            override fun onStateChanged(oldState: AppState?, newState: AppState?) {
                val app = getApplication()
                if (app != null) {
                    if (oldState != newState) {
                        // A retry only happens when the current error is a failed fetch, so errors
                        // such as AppIdNotSet are not retried when the app state changes. The
                        // pending delayed retry is cancelled first, so it does not run a second
                        // time.
                        if (SdkStatus.Error == getStateLiveData().value && SdkStatus.getCurrentError() == ErrorCode.FetchRemoteConfigFailed) {
                            MainThread.cancel(retryConfigure)
                            MainThread.runOnMainThread(retryConfigure)
                        }
                        // Any state other than FOREGROUND, including null, counts as background
                        // for the session tracker.
                        if (AppState.FOREGROUND == newState) {
                            SessionTracker.instance.onForeground(app)
                        } else {
                            SessionTracker.instance.onBackground()
                        }
                    }
                }
            }

            // The three activity callbacks all do the same thing, so an intent is handled again at
            // creation, at start and at resume.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                SdkCoordinator.getInstance(application).handleActivityIntent(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                SdkCoordinator.getInstance(application).handleActivityIntent(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                SdkCoordinator.getInstance(application).handleActivityIntent(activity)
            }
        }

    /**
     * Logs a not-initialized error on every call made before create(), then returns null.
     */
    fun getApplication(): Application? {
        if (this.application == null) {
            logNotInitialized()
        }
        return this.application
    }

    fun getAppContext(): Context? {
        if (this.application == null) {
            logNotInitialized()
        }
        return this.application?.getApplicationContext()
    }

    /**
     * Brings the CymeNia tracker in line with the stored keys. If any of the three values is null
     * or empty, the tracker is destroyed. If the tracker has no values yet, it is configured. If
     * any value differs, it is destroyed and configured again. If all values match, nothing
     * happens.
     */
    fun configureCymeNia(application: Application) {
        val config = PreferenceStore(application).getCymeNiaConfig()
        val apiKey = config?.getApiKey()
        val socketHost = config?.getSocketHost()
        val apiHost = config?.getApiHost()
        // This cast throws unless cymeNiaSdk is a TrackingManager, which holds because the field is
        // only ever set to one.
        val cymeNia = cymeNiaSdk as TrackingManager
        if (apiKey.isNullOrEmpty() || socketHost.isNullOrEmpty() || apiHost.isNullOrEmpty()) {
            Logger.instance.info("configure CymeNia but invalid configuration")
            cymeNia.destroy()
        } else if (cymeNia.getApiKey() == null && cymeNia.getSocketHost() == null && cymeNia.getApiHost() == null) {
            Logger.instance.info("configure CymeNia")
            cymeNia.configure(application, apiKey, socketHost, apiHost)
        } else if (cymeNia.getApiKey() != apiKey || cymeNia.getSocketHost() != socketHost || cymeNia.getApiHost() != apiHost) {
            Logger.instance.info("configure CymeNia (update)")
            cymeNia.destroy()
            cymeNia.configure(application, apiKey, socketHost, apiHost)
        }
    }

    /**
     * Starts the SdkCoordinator with the app id and a sender id, then swaps the deferred inbox
     * state for a real InboxBridge. An empty or missing app id leaves sdkBridge unchanged.
     */
    fun configureAiqua(
        application: Application,
        appInfo: ApplicationInfo,
        configMap: Map<String, String>?
    ) {
        val appId = MainThread.getMetaData("com.minevel.app_id", configMap, appInfo)
        if (appId == null || appId.isEmpty()) {
            Logger.instance.info("configure AIQUA but no app id")
        } else {
            val useMinevelFcmKey =
                (MainThread.getMetaData(
                    "com.minevel.use_minevel_fcm_key",
                    configMap,
                    appInfo
                ))?.toBoolean() == true
            // The SDK's own sender id is kept unless the app's sender id can be read
            var senderId: String = "GCM_SENDER_ID_PLACEHOLDER"
            // When the SDK's own FCM key is in use, Firebase is not asked. Otherwise, a null
            // sender id from Firebase or any exception keeps the initial value.
            if (!useMinevelFcmKey) {
                try {
                    senderId =
                        FirebaseApp.getInstance().getOptions().getGcmSenderId() ?: senderId
                } catch (e: Throwable) {
                    Logger.instance.error(e, "get gcm sender id failed (fallback)")
                }
            }
            Logger.instance.info("configure AIQUA: appId=%s, senderId=%s", appId, senderId)
            SdkCoordinator.init(application, appId, senderId)
            val inboxBridge = InboxBridge(SdkCoordinator.getInstance(application))
            (sdkBridge as? DeferredState)?.restoreState(inboxBridge)
            sdkBridge = inboxBridge
        }
    }

    /**
     * Holds process-wide state: build information, the retry delay and the single shared instance.
     */
    companion object {

        private var flavor = "production"
        private var sdkType = "android"
        /**
         * This starts as the SDK's own version. setSdkInfo() can replace it with a wrapper's
         * version.
         */
        private var sdkVersion = SdkHelper.getSdkVersion()
        private var sdkEndpoint: String? = null
        /**
         * 10 minutes, which is 600,000 ms.
         */
        private val remoteConfigRetryDelay: Long = TimeUnit.MINUTES.toMillis(10)
        private var sharedInstance = MinevelSdk()

        fun logNotInitialized() {
            Log.e("Minevel", "Minevel SDK is not initialize")
            NotInitializedException().printStackTrace()
        }

        /**
         * The getter is synchronized and always returns the same object made when the companion
         * loads. create() fills it in rather than replacing it.
         */
        @JvmStatic
        @get:Synchronized
        val instance: MinevelSdk
            get() = sharedInstance

        /**
         * Runs setup only once, and only on the main thread of the main process. Any other call
         * just logs the reason and returns.
         */
        @Synchronized
        fun create(application: Application) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Logger.instance.info("Minevel.initialize() and Minevel.create() should be called on the main thread")
            } else if (application.getPackageName() != MainThread.getProcessName(application)) {
                Logger.instance.info("Minevel SDK should be created on the main process")
            } else if (sharedInstance.application == null) {
                Logger.instance.info("Minevel SDK is creating")
                sharedInstance.application = application
                sharedInstance.dataTrackingSdk = AnalyticsLogSink(application)
                sharedInstance.trackingConfigSdk = AnalyticsEventSink(application)
                // A config stored by setDataTrackingConfigValue() before create() is saved now
                // that the application is set. If there is none, the stored config is read and
                // logged.
                val pendingDataTrackingConfig = sharedInstance.pendingDataTrackingConfig
                if (pendingDataTrackingConfig == null) {
                    Logger.instance.info(
                        "data tracking config: %s",
                        sharedInstance.getDataTrackingConfig()
                    )
                } else {
                    Logger.instance.info(
                        "restore data tracking config: %s",
                        pendingDataTrackingConfig
                    )
                    sharedInstance.setDataTrackingConfigValue(pendingDataTrackingConfig)
                    sharedInstance.pendingDataTrackingConfig = null
                }
                // The registry starts in BACKGROUND, so the first move to foreground is reported
                // as a state change to lifecycleListener.
                HandlerRegistry.init(application, AppState.BACKGROUND)
                HandlerRegistry.getInstance().addListener(sharedInstance.lifecycleListener)
                sharedInstance.setState(SdkStatus.Created)
            } else {
                Logger.instance.info("Minevel SDK has already been created")
            }
        }

        /**
         * Called by configure() when the map names a sub SDK. The values replace the defaults that
         * getSdkType() and getSdkVersion() return.
         */
        fun setSdkInfo(type: String, version: String) {
            Logger.instance.info("sdk type: %s, version: %s", type, version)
            sdkType = type
            sdkVersion = version
        }

        fun getFlavor(): String {
            return flavor
        }

        fun getEndpoint(): String? {
            return sdkEndpoint
        }

        fun getSdkType(): String {
            return sdkType
        }

        fun getSdkVersion(): String {
            return sdkVersion
        }
    }

    /**
     * While the inbox is deferred, the link is stored for replay. Once the bridge exists, the link
     * is handled right away.
     */
    fun handleDeepLink(link: Uri) {
        (sdkBridge as? DeferredState)?.storeOpenedUri(link)
        (sdkBridge as? InboxBridge)?.handleUriOpened(link)
    }

    /**
     * Runs on the main thread, which WebView calls require. Both the inbox and the ads bridges are
     * installed on the same WebView.
     */
    fun bridgeWebView(webView: WebView) {
        MainThread.runOnMainThread(
            Runnable {
                Logger.instance.info("enable WebView bridge: %s", webView)
                // Kotlin reads Companion here as the nested class, not the Java static field, so
                // the stateless companions are made anew.
                InboxBridge.Companion().enableWebViewBridge(webView)
                SponsoredAdsBridge.Companion().installBridge(webView)
            })
    }

    /**
     * Synchronized, and a call made while the state is Configuring is ignored. Each accepted call
     * cancels any pending retry and any running job, then starts a new IO coroutine.
     */
    @Synchronized
    fun configure(configMap: Map<String, String>?) {
        val app = getApplication()
        if (app != null) {
            // This checks initState as it stands now. setState() applies changes through the main
            // thread, so a Configuring state that has not been applied yet does not block this
            // call.
            if (SdkStatus.Configuring == this.initState.value) {
                Logger.instance.info("configure but is configuring")
                return
            }
            setState(SdkStatus.Configuring)
            // A null ApplicationInfo is passed, so only the map is consulted here. The app's
            // manifest metadata is read later in configureApplication().
            val appId = MainThread.getMetaData("com.minevel.app_id", configMap, null)
            if (appId != null) {
                SdkHelper.setStringPreference("appId", appId, app)
            }
            // A wrapper SDK (the Flutter plugin) names itself in the map.
            val subSdkType = configMap?.get("aiq_sdk_sub_type")
            val subSdkVersion = configMap?.get("aiq_sdk_sub_version")
            if (!subSdkType.isNullOrEmpty() && !subSdkVersion.isNullOrEmpty()) {
                setSdkInfo(subSdkType, subSdkVersion)
            }
            MainThread.cancel(retryConfigure)
            configureJob?.cancel()
            // The job sets configureJob back to null when it finishes. A cancelled job may never
            // reach that line, but the next configure() replaces the field anyway.
            configureJob =
                CoroutineScope(Dispatchers.IO).launch {
                    // The map is copied, so later changes the caller makes to its own map do not
                    // affect retries.
                    sharedInstance.configMap =
                        configMap?.let { HashMap(it) }
                    configureApplication(app)
                    configureJob = null
                }
        }
    }

    /**
     * Before create(), the config is kept as pending and create() applies it. After create(), it
     * is saved through the SdkCoordinator.
     */
    fun setDataTrackingConfigValue(config: DataTrackingConfig) {
        val app = application?.applicationContext
        if (app == null) {
            pendingDataTrackingConfig = config
            Logger.instance.info("set data tracking config but not ready (pending): %s", config)
        } else {
            SdkCoordinator.getInstance(app).saveUserDetails(config)
        }
    }

    /**
     * All changes run on the main thread, because LiveData.setValue needs it.
     */
    fun setState(state: SdkStatus, error: ErrorCode? = null) {
        MainThread.runOnMainThread({
            // A repeated call with the same state and error does nothing, so observers are not
            // notified twice. For example, setState(Ready) after Ready with no error changes
            // nothing, but Error with a different ErrorCode still updates.
            if (state == initState.value && SdkStatus.getCurrentError() == error) {
                return@runOnMainThread
            }
            Logger.instance.info(
                "initialization state: %s -> %s, %s",
                initState.value,
                state,
                error
            )
            // The error is stored before the state changes, so observers reading
            // getCurrentError() see the error that belongs to the new state.
            SdkStatus.setCurrentError(error)
            initState.value = state
        })
    }

    /**
     * Does nothing before create().
     */
    fun renewMinevelId() {
        val app = getAppContext() ?: return
        SdkCoordinator.getInstance(app).renewMinevelId()
    }

    /** Sends the events waiting in the queue now. */
    fun flush() {
        val app = getAppContext() ?: return
        SdkCoordinator.getInstance(app).flushPendingEvents()
    }

    fun setNotificationListener(listener: NotificationListener) {
        val app = getAppContext() ?: return
        SdkCoordinator.getInstance(app).setNotificationListener(listener)
    }

    /**
     * The push's data map as JSON text; a Minevel message in it is shown as a received push
     * would be.
     */
    fun handlePushMessage(message: String) {
        val app = getAppContext() ?: return
        val data = pushData(message) ?: return
        CoreSdk.handleRemoteMessage(app, data)
    }

    /**
     * Invalid JSON counts as not a Minevel push.
     */
    fun isMinevelPush(message: String): Boolean {
        val data = pushData(message) ?: return false
        return MinevelPush.isMinevelData(data)
    }

    /**
     * Turns a top-level JSON object into a map of its keys to opt() values. Nested objects and
     * arrays stay as JSONObject and JSONArray. For example, {"a":"1","b":2} gives a="1" and b=2.
     * Text that does not parse is logged and gives null.
     */
    private fun pushData(message: String): Map<String, Any?>? {
        return try {
            val json = JSONObject(message)
            json.keys().asSequence().associateWith { json.opt(it) }
        } catch (e: JSONException) {
            Logger.instance.error(e, "invalid push message: %s", message)
            null
        }
    }

    /**
     * This adds to whichever push implementation is current. Before createPushService(), that is
     * the EmptyPushImpl.
     */
    fun addPushListener(listener: NotificationListener) {
        sharedInstance.pushSdk.addListener(listener)
    }

    /**
     * Synchronized, so only one MinevelPush is ever built. Later calls find a non-empty pushSdk
     * and do nothing.
     */
    @Synchronized
    fun createPushService(context: Context) {
        if (sharedInstance.pushSdk is EmptyPushImpl) {
            Logger.instance.info("Create Minevel Push")
            val pushImpl = MinevelPush(context)
            (sharedInstance.pushSdk as EmptyPushImpl).bind(pushImpl)
            sharedInstance.pushSdk = pushImpl
        }
    }
}
