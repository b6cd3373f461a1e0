package com.minevel.sdk.geofence

import android.content.Context
import app.geofence.CircularGeofence
import app.geofence.GeofenceStorage
import app.log.EventTracker
import app.log.Logger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Work launched by GeofenceBroadcastReceiver for one geofencing event: each triggering geofence
 * becomes a "geofence_entered" or "geofence_exited" event, sent to the main SDK through
 * app.log.EventTracker (queued there until the SDK's binder is connected). The stored geofence
 * list supplies the name for each id.
 */
class GeofenceTriggerCoroutine(
    private val trigger: GeofencingEvent,
    private val fences: List<Geofence>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only enter and exit are registered (transition types 3 in app.geofence.GeofenceManager).
        val eventName = when (trigger.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "geofence_entered"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "geofence_exited"
            else -> {
                Logger.info("Ignore geofence transition: %d", trigger.geofenceTransition)
                return
            }
        }

        val stored = GeofenceStorage(context).loadGeofences().orEmpty().filterIsInstance<CircularGeofence>()
        val location = trigger.triggeringLocation
        for (fence in fences) {
            val geofence = stored.firstOrNull { it.geofenceId.toString() == fence.requestId }
            val params = JSONObject()
                .put("geofence_id", geofence?.geofenceId ?: fence.requestId)
                .put("geofence_name", geofence?.geofenceName)
            if (location != null) {
                params.put("latitude", location.latitude).put("longitude", location.longitude)
            }
            Logger.debug("geofence triggered: %s, %s", eventName, params)
            EventTracker.instance.trackEvent(eventName, params, null, null)
        }
    }
}
