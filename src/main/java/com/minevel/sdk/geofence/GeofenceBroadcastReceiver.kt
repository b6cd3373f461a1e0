/*
 * Receives geofence broadcasts and drops, with a log line, any call that lacks a context or
 * intent, cannot be parsed into a geofencing event, carries an error, or names no triggering
 * geofences. Only an event that passes all four checks reaches GeofenceTriggerCoroutine. That
 * coroutine runs on the IO dispatcher while onReceive returns at once.
 */
package com.minevel.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofenceStatusCodes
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

        val trigger = GeofencingEvent.fromIntent(intent)
        if (trigger == null) {
            Logger.warn("Get geofencing event failed: %s", intent)
            return
        }

        if (trigger.hasError()) {
            // Turns the error code into a readable name for the log only. Any code not listed is
            // logged as GEOFENCE_UNKNOWN_ERROR, and GEOFENCE_NOT_AVAILABLE is shown as
            // GEOFENCE_SERVICE_NOT_AVAILABLE.
            val errorName = when (trigger.errorCode) {
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
                GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
                GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> "GEOFENCE_REQUEST_TOO_FREQUENT"
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
                else -> "GEOFENCE_UNKNOWN_ERROR"
            }
            Logger.info("Get geofencing event but error: %d, %s", trigger.errorCode, errorName)
            return
        }

        val fences = trigger.triggeringGeofences
        if (fences.isNullOrEmpty()) {
            Logger.info("No geofence trigger found")
            return
        }

        // A fresh scope is created for each broadcast, and nothing here keeps or cancels it.
        CoroutineScope(Dispatchers.IO).launch(block = GeofenceTriggerCoroutine(trigger, fences, context))
    }
}
