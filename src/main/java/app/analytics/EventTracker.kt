package app.analytics

import android.content.Context
import android.os.Build
import app.coordinator.SdkCoordinator
import app.coordinator.SdkHelper
import app.deeplink.AnalyticsEventSink
import app.event.cache.EventStore
import app.log.Dispatcher
import app.log.Logger
import app.prefs.PreferenceStore
import app.remoteconfig.AnalyticsConfig
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.http.HttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buffers analytics events and user info, batches them, and forwards them to the network layer.
 *
 * - Events tracked via trackEvent() are stored in the EventStore
 * - Batches are sent periodically or when triggerFlush() is called
 */
class EventTracker(
    private val context: Context,
    restClient: HttpClient,
    private val initialDelay: Long,
    private val dbAdapter: EventStore,
) {
    // ── Configuration ──────────────────────────────────────────────

    // Batch interval in seconds. 0 means flush on every event; >0 means periodic batching.
    private var batchIntervalSeconds: Long = 0

    // ── State ──────────────────────────────────────────────────────

    private var batchFuture: ScheduledFuture<*>? = null
    private var sending = false
    private var pendingSend = false
    private var advertisingId: String? = null
    private var lastAdvertisingIdRefresh = 0L

    // ── Collaborators ──────────────────────────────────────────────

    private val batchSender = BatchSender(context, restClient)
    private val lock = ReentrantLock()
    private val preferences = PreferenceStore(context)
    private val executor = ScheduledThreadPoolExecutor(1)
    private val flushTask = Runnable { sendBatch() }

    // Cached profile and user details (restored from preferences)
    private var cachedProfile: JSONObject
    private var cachedUserDetails: JSONObject

    init {
        // Restore cached data from preferences
        cachedProfile = try {
            JSONObject(preferences.loadProfile())
        } catch (t: Throwable) {
            JSONObject()
        }

        cachedUserDetails = try {
            JSONObject(preferences.loadUserDetails())
        } catch (t: Throwable) {
            JSONObject()
        }

        updateBatchInterval()
    }

    // ── Accessors ────────────────────────────────────────────────────

    fun getCachedUserDetails() = cachedUserDetails

    /**
     * Removes from obj the keys whose value equals the one in sent.
     * This prevents re-sending profiles/user_details that were already committed.
     */
    private fun removeUnchanged(obj: JSONObject, sent: JSONObject): JSONObject? {
        try {
            for (key in sent.keys()) {
                val value = obj.opt(key) ?: continue
                val sentValue = sent.opt(key)

                if (sentValue?.toString() == value.toString()) {
                    // With org.json, putting null removes the key.
                    obj.put(key, null)
                }
            }
            return obj
        } catch (t: Throwable) {
            Logger.failure(t, "remote sent data from preference failed")
        }

        // null tells removeSentData to leave the stored value untouched.
        return null
    }

    fun resetUserDetails() {
        lock.lock()
        try {
            cachedUserDetails = JSONObject()
        } finally {
            lock.unlock()
        }
    }

    /**
     * This is synchronized because it is called from IO coroutines. Any failed check leaves
     * advertisingId null, so buildBatch omits aaid.
     */
    @Synchronized
    private fun updateAdvertisingId(info: AdvertisingIdClient.Info?) {
        if (info == null) {
            advertisingId = null
            return
        }

        if (info.isLimitAdTrackingEnabled) {
            advertisingId = null
            return
        }

        if (!SdkCoordinator.getInstance(context).getUserDetails().isAdvInfoEnabled()) {
            advertisingId = null
            return
        }

        // Device-info permission is checked here and again in buildBatch. A config change between
        // the two still keeps aaid out.
        if (!(PreferenceStore(context).getAnalytics() ?: AnalyticsConfig()).isDeviceInfoAllowed()) {
            advertisingId = null
            return
        }

        if (info.id == "00000000-0000-0000-0000-000000000000") {
            advertisingId = null
            return
        }

        advertisingId = info.id
    }

    fun setProfile(key: String, value: Any?) {
        lock.lock()
        try {
            cachedProfile.put(key, value)
            // The key is added to the stored profile, which still holds what a batch in flight
            // carries, so init or a failed send can restore it.
            preferences.saveProfile(JSONObject(preferences.loadProfile()).put(key, value).toString())
        } catch (t: Throwable) {
            Logger.failure(t, "Failed to set profile data")
        } finally {
            lock.unlock()
        }
        if (batchIntervalSeconds == 0L) triggerFlush()
    }

    fun trackEvent(event: JSONObject) {
        try {
            val inserted = dbAdapter.insertEvent(event, System.currentTimeMillis())

            // The sink is notified only for a successful insert, meaning a non-negative result.
            if (inserted >= 0) {
                AnalyticsEventSink.onEventAdded(event)
            }
        } catch (t: Throwable) {
            Logger.failure(t, "Failed to add event")
        }

        // Check if we should flush immediately (no batching or batch threshold reached)
        if (batchIntervalSeconds == 0L || dbAdapter.countEvents() >= 100) {
            triggerFlush()
        }
    }

    /**
     * Refreshes the advertising id, at most once per 5 seconds.
     * If force=true, always refreshes regardless of the last refresh time.
     */
    fun refreshAdvertisingId(force: Boolean) {
        Dispatcher.MainThread.post {
            refreshAdvertisingIdIfDue(force)
        }
    }

    fun clearCachedData() {
        lock.lock()
        try {
            cachedProfile = JSONObject()
            cachedUserDetails = JSONObject()
        } finally {
            lock.unlock()
        }
    }

    fun setUserDetails(json: JSONObject) {
        lock.lock()
        try {
            val storedDetails = JSONObject(preferences.loadUserDetails())
            for (key in json.keys()) {
                cachedUserDetails.put(key, json.get(key))
                storedDetails.put(key, json.get(key))
            }
            preferences.saveUserDetails(storedDetails.toString())
        } catch (t: Throwable) {
            Logger.failure(t, "Failed to set user details")
        } finally {
            lock.unlock()
        }
        if (batchIntervalSeconds == 0L) triggerFlush()
    }

    /**
     * Collects Google Play Install Referrer metadata (click timestamps, referrer URL, etc.).
     *
     * The InstallReferrerClient connects to Play Store to fetch referrer data for this app install.
     *
     * Flow:
     * 1. Create connection to InstallReferrerClient
     * 2. Wait for setup callback (async)
     * 3. If success: extract referrer details, store in UserDetails, mark flag to skip future collection
     * 4. If unsupported: mark flag to skip future collection
     */
    fun collectInstallReferrer() {
        val store = PreferenceStore(context)

        // Skip if already collected
        if (store.isInstallReferrerCollected()) {
            Logger.debug("collect install referrer but not necessary")
            return
        }

        try {
            Logger.debug("start collecting install referrer")
            val client = InstallReferrerClient.newBuilder(context).build()
            client.startConnection(InstallReferrerListener(client, this, store))
        } catch (t: Throwable) {
            Logger.error(t, "get install referrer failed")
        }
    }

    /**
     * Called after successful batch send. Removes sent events and shrinks cached data.
     */
    fun removeSentData(dataPoints: JSONObject) {
        val events = dataPoints.optJSONArray("events") ?: JSONArray()
        val eventsList = ArrayList<String>()

        // Extract event JSON strings for deletion
        for (i in 0 until events.length()) {
            events.optJSONObject(i)?.let { eventsList.add(it.toString()) }
        }

        // Delete events from database
        dbAdapter.deleteEvents(eventsList, EventForwarder())

        // Remove sent profile keys that haven't changed
        val storedProfile = JSONObject(preferences.loadProfile())
        // Keys whose stored value still equals the sent value are dropped, and keys changed since
        // the send are kept. Example: stored {a:1,b:3} and sent {a:1,b:2} save {b:3}.
        val remainingProfile = removeUnchanged(storedProfile, dataPoints.optJSONObject("profiles") ?: JSONObject())
        remainingProfile?.let { preferences.saveProfile(it.toString()) }

        // Remove sent user details keys that haven't changed
        val storedDetails = JSONObject(preferences.loadUserDetails())
        val remainingDetails = removeUnchanged(storedDetails, dataPoints.optJSONObject("user_details") ?: JSONObject())
        remainingDetails?.let { preferences.saveUserDetails(it.toString()) }
    }

    // ── Send pipeline ──────────────────────────────────────────────

    private fun sendBatch() {
        // Single-threaded batching: only one send at a time
        if (sending) {
            // In periodic mode no follow-up is queued, because the next scheduled tick picks up
            // anything left.
            pendingSend = batchIntervalSeconds == 0L
            return
        }

        sending = true
        val batch = buildBatch()
        // This counts the top-level keys of the batch, not events. It is 0 only when buildBatch
        // returned the empty object.
        val keyCount = batch.length()

        if (keyCount == 0) {
            sending = false
            return
        }

        Logger.debug("Sending data to server: %d", keyCount)

        batchSender.send(batch, { success ->
            onSendComplete(success, batch)
        }, { error ->
            onSendFailed(error)
        })
    }

    /**
     * On success, delete sent events. Then continue if pending.
     */
    private fun onSendComplete(success: Boolean, batch: JSONObject) {
        if (success) {
            Logger.debug("Sending data to server success")
            try {
                removeSentData(batch)
            } catch (t: Throwable) {
                Logger.error(t, "update sent status failed")
            }
        }

        // A rejected batch keeps its events queued; either way the next send may start.
        sending = false

        // If more events arrived while sending, send another batch
        if (pendingSend) {
            Logger.debug("continue sending data to server")
            pendingSend = false
            triggerFlush()
        }
    }

    /**
     * On failure, reset sending state and retry if pending.
     */
    private fun onSendFailed(error: Throwable) {
        Logger.warnFailure(error, "Failed to send data to server")

        // buildBatch emptied the caches; the preferences still hold what was not sent, so it goes
        // again with the next batch.
        lock.lock()
        try {
            cachedProfile = JSONObject(preferences.loadProfile())
            cachedUserDetails = JSONObject(preferences.loadUserDetails())
        } finally {
            lock.unlock()
        }

        sending = false

        // Retry if more events arrived
        if (pendingSend) {
            Logger.debug("continue sending data to server")
            pendingSend = false
            triggerFlush()
        }
    }

    // ── Batch construction ──────────────────────────────────────────

    /**
     * Assembles pending events, profile, and user details into a batch payload.
     */
    private fun buildBatch(): JSONObject {
        lock.lock()
        try {
            val events = JSONArray()
            dbAdapter.getAllEvents().forEach { eventJson ->
                events.put(JSONObject(eventJson))
            }

            val profile = JSONObject()
            for (key in cachedProfile.keys()) {
                profile.put(key, cachedProfile.opt(key))
            }

            val userDetails = JSONObject()
            for (key in cachedUserDetails.keys()) {
                userDetails.put(key, cachedUserDetails.opt(key))
            }

            val itemCount = events.length() + profile.length() + userDetails.length()
            // When there are no events, profile keys or user detail keys, an empty object is
            // returned. sendBatch then sees length 0 and sends nothing.
            if (itemCount == 0) return JSONObject()

            val batch = JSONObject()
            batch.put("userId", SdkHelper.getOrCreateUserId(context))
            batch.put("device", "android")
            batch.put("events", events)
            batch.put("profiles", profile)
            batch.put("user_details", userDetails)

            // Add device info only if the config allows it
            if ((preferences.getAnalytics() ?: AnalyticsConfig()).isDeviceInfoAllowed()) {
                if (!advertisingId.isNullOrEmpty()) {
                    batch.put("aaid", advertisingId)
                }
                batch.put("os_version", Build.VERSION.SDK_INT.toString())
            }

            // The caches are emptied once they are copied into the batch. Preferences still hold
            // the values until removeSentData prunes them after a successful send.
            clearCachedData()
            return batch
        } catch (t: Throwable) {
            Logger.failure(t, "merge unsent data failed")
        } finally {
            lock.unlock()
        }

        return JSONObject()
    }

    // ── Flush scheduling ────────────────────────────────────────────

    fun triggerFlush() {
        // The executor has a single thread, so flush tasks run one after another.
        executor.execute(flushTask)
    }

    /**
     * Updates the batch interval from config. Restarts the flush schedule if interval changed.
     *
     * If batchIntervalSeconds > 0: schedule periodic flush task
     * If batchIntervalSeconds == 0: triggerFlush on every event
     */
    @Synchronized
    fun updateBatchInterval() {
        val configuredInterval = (preferences.getAnalytics() ?: AnalyticsConfig()).getBatchIntervalSeconds()
        // A negative configured interval falls back to 15 seconds. 0 means flush per event.
        val interval = if (configuredInterval < 0) {
            Logger.warn("invalid batch interval, fallback to default: %d", configuredInterval)
            15L
        } else {
            configuredInterval
        }

        // The field starts at 0, so a configured 0 takes the unchanged branch at init, and no
        // flush is triggered at startup.
        if (interval != batchIntervalSeconds) {
            Logger.debug("setup batch interval: %d -> %d", batchIntervalSeconds, interval)
            batchIntervalSeconds = interval
            // cancel(false) lets a flush that is already running finish.
            batchFuture?.cancel(false)
            batchFuture = null

            if (batchIntervalSeconds > 0) {
                // initialDelay is also read in seconds. Example: initialDelay 5 and interval 15
                // give ticks at 5s, 20s, 35s and so on.
                batchFuture = executor.scheduleAtFixedRate(flushTask, initialDelay, batchIntervalSeconds, TimeUnit.SECONDS)
            } else {
                triggerFlush()
            }
        } else {
            Logger.debug("setup batch interval (not changed): %d", batchIntervalSeconds)
        }
    }

    /**
     * Fetches the advertising id only if 5s have elapsed since the last fetch,
     * unless force=true.
     */
    private fun refreshAdvertisingIdIfDue(force: Boolean) {
        // Calls less than 5000 ms after the previous one are ignored unless forced. Example: calls
        // at t=0 and t=3000 run only once. The timestamp is set before the fetch finishes.
        if (!force && System.currentTimeMillis() - lastAdvertisingIdRefresh < 5000) return

        lastAdvertisingIdRefresh = System.currentTimeMillis()

        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on the IO
        // dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            val info = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (t: Throwable) {
                Logger.error(t, "get advertising info failed")
                null
            }

            updateAdvertisingId(info)
        }
    }

    // ── Inner classes ──────────────────────────────────────────────

    /**
     * InstallReferrerStateListener callback. Invoked once setup is complete.
     * Extracts referrer data and stores it in the user details.
     */
    class InstallReferrerListener(
        private val client: InstallReferrerClient,
        private val eventTracker: EventTracker,
        private val store: PreferenceStore,
    ) : InstallReferrerStateListener {
        override fun onInstallReferrerServiceDisconnected() {
            Logger.debug("install referrer service disconnected")
        }

        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            try {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val installReferrer = client.installReferrer
                        val referrer = installReferrer.installReferrer
                        val clickTime = installReferrer.referrerClickTimestampSeconds
                        val clickTimeServer = installReferrer.referrerClickTimestampServerSeconds
                        val installBegin = installReferrer.installBeginTimestampSeconds
                        val installBeginServer = installReferrer.installBeginTimestampServerSeconds
                        val version = installReferrer.installVersion
                        val instantParam = installReferrer.googlePlayInstantParam

                        Logger.debug(
                            "install referrer: %d, %d, %d, %d, %s, %b, %s",
                            clickTime, clickTimeServer, installBegin, installBeginServer, version, instantParam, referrer
                        )

                        // The lock is held across setUserDetails, which takes the same lock again.
                        // This works because ReentrantLock lets the holding thread re-acquire it.
                        eventTracker.lock.lock()
                        try {
                            // The cached details are copied into a new object first, so
                            // setUserDetails iterates this copy while it writes into
                            // cachedUserDetails. Iterating the same object it writes into could
                            // fail.
                            val userDetailsJson = JSONObject(eventTracker.getCachedUserDetails().toString()).apply {
                                put("referrer_url", referrer)
                                put("referrer_click_time", clickTime)
                                put("referrer_click_server_time", clickTimeServer)
                                put("referrer_install_begin_time", installBegin)
                                put("referrer_install_begin_server_time", installBeginServer)
                                put("referrer_install_version", version)
                                put("referrer_instant_experienced", instantParam)
                            }
                            eventTracker.setUserDetails(userDetailsJson)
                        } finally {
                            eventTracker.lock.unlock()
                        }

                        // The collected flag is set only for OK and FEATURE_NOT_SUPPORTED. Any
                        // other response code leaves it unset, so the next collectInstallReferrer
                        // call tries again.
                        store.setInstallReferrerCollected(true)
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Logger.debug("install referrer unsupported")
                        store.setInstallReferrerCollected(true)
                    }

                    else -> Logger.debug("install referrer unavailable: %d", responseCode)
                }

                // The connection is ended after every response code is handled. It stays open only
                // if handling throws first.
                client.endConnection()
            } catch (t: Throwable) {
                Logger.error(t, "handle install referrer setup finish failed")
            }
        }
    }

    /**
     * Delete listener that reports each event deleted after a successful upload to
     * AnalyticsEventSink as sent.
     */
    class EventForwarder : EventStore.DeleteListener {
        override fun onEventDeleted(event: JSONObject) {
            AnalyticsEventSink.onEventSent(event)
        }
    }
}
