/*
 * Handles a silent push by reading a JSON array from the "events" extra of the job and turning
 * known event names into in-app and geofence refresh flags. After a random delay it calls
 * SdkCoordinator.refreshProfile with those flags, then finishes the job. Every path ends in
 * jobFinished with no reschedule requested. retryCount counts starts on this service instance, and
 * once it reaches maxRetries the job is finished without handling.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobParameters
import android.app.job.JobService
import app.coordinator.SdkCoordinator
import app.capability.CapabilityChecker
import app.device.DefaultDeviceInfo
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.Logger
import org.json.JSONArray
import org.json.JSONException

class SilentPushEventJobService : JobService() {
    private val maxRetries = 3
    private var retryCount = 0
    private val geofenceEventName = "update_geofences"
    private val inAppEventName = "update_inapps"

    /**
     * Returning true tells the system the work goes on until jobFinished is called, which each
     * branch does directly or through handleJob.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        if (retryCount >= maxRetries) {
            Logger.info("Max retries reached, finish the job")
            jobFinished(params, false)
        } else {
            retryCount += 1
            handleJob(params)
        }
        return true
    }

    /**
     * Returning true asks the system to reschedule the job when it stops it early.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Logger.debug("Job stopped")
        return true
    }

    private fun handleJob(params: JobParameters?) {
        Logger.debug("Silent push event handler: Job starts")
        val data = params?.extras
        val eventsJSONString = data?.getString("events")
        if (data == null || eventsJSONString == null) {
            Logger.debug("Invalid silent push payload, finish the job")
            jobFinished(params, false)
            return
        }
        // Flag which updates the events ask for
        Logger.debug("Events from the silent push: $eventsJSONString")
        try {
            val eventsJSON = JSONArray(eventsJSONString)
            // Unknown names are ignored and repeated names set the same flag;
            // [{"event":"update_inapps"},{"event":"other"}] gives only "inapp".
            val result = hashMapOf<String, Int>()
            for (i in 0 until eventsJSON.length()) {
                val event = eventsJSON.getJSONObject(i)
                // getString throws JSONException when "event" is missing, which ends the job in
                // the catch below.
                when (event.getString("event")) {
                    geofenceEventName -> result["geofencing"] = 1
                    inAppEventName -> result["inapp"] = 1
                }
            }
            val coordinator = SdkCoordinator.getInstance(applicationContext)
            // Geofence updates are only requested when geofencing is enabled
            val geofenceEnabled = CapabilityChecker(this, DefaultDeviceInfo(this)).hasGeofenceCapability()
            val inAppResult = result["inapp"] == 1
            // The geofence refresh needs both an update_geofences event and CapabilityChecker
            // reporting enabled.
            val geoFenceResult = result["geofencing"] == 1 && geofenceEnabled
            // The job is finished only after the delay and the refresh call; with a null
            // coordinator the refresh is skipped but jobFinished still runs.
            CoroutineScope(Dispatchers.Default).launch {
                delayFetch()
                coordinator?.refreshProfile(inAppResult, geoFenceResult, null)
                jobFinished(params, false)
            }
        } catch (e: JSONException) {
            Logger.warn(e, "Failed to get events from json")
            jobFinished(params, false)
        } catch (e: Exception) {
            Logger.warn(e, "An Exception occurred when running the job")
            jobFinished(params, false)
        }
    }

    // Random delay of 5 to 10 seconds before fetching
    private suspend fun delayFetch() {
        // The upper bound of nextLong is exclusive, so the extra is 0 to 5000; an extra of 3200
        // gives 8200 ms.
        val waitMillis = 5000L + Random.nextLong(0, 5001L)
        Logger.debug("Delay fetching for ${waitMillis}ms")
        delay(waitMillis)
    }
}
