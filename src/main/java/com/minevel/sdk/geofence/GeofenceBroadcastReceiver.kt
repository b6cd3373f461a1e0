package com.minevel.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        const val UNSET_CODE = 0
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Logger.warn("onReceive but invalid: %s, %s", context, intent)
            return
        }

        // Null when the intent carries no geofencing event.
        val trigger = GeofencingEvent.fromIntent(intent)
        if (trigger == null) {
            Logger.warn("Get geofencing event failed: %s", intent)
            return
        }

        if (trigger.hasError()) {
            // Status codes are turned into names only for the log; any unlisted code logs as
            // GEOFENCE_UNKNOWN_ERROR.
            val errStr = when (trigger.errorCode) {
                1001 -> "GEOFENCE_TOO_MANY_GEOFENCES"
                1002 -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
                1004 -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
                1005 -> "GEOFENCE_REQUEST_TOO_FREQUENT"
                1000 -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
                else -> "GEOFENCE_UNKNOWN_ERROR"
            }
            Logger.info("Get geofencing event but error: %d, %s", trigger.errorCode, errStr)
            return
        }

        val fences = trigger.triggeringGeofences
        // A null or empty list ends handling, so no coroutine is started.
        if (fences.isNullOrEmpty()) {
            Logger.info("No geofence trigger found")
            return
        }

        // The new scope is not tied to this receiver, so onReceive returns before the trigger work
        // finishes.
        CoroutineScope(Dispatchers.IO).launch(block = GeofenceTriggerCoroutine(trigger, fences, context))
    }
}
