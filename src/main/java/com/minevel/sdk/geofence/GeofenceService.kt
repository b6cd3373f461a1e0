/*
 * Runs a bound service that hands out its binder only to intents carrying the expected bind
 * action. onCreate builds one GeofenceManager from the Play services geofencing client and the IO
 * dispatcher. The binder's load and update calls then launch refresh or parse coroutines on that
 * manager's dispatcher. The remaining binder calls go to the EventTracker singleton or to Google
 * Play services availability.
 */
package com.minevel.sdk.geofence

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import app.log.CoreSdk
import app.log.EventTracker
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.geofence.GeofenceManager
import app.geofence.GeofenceParseCoroutine
import app.geofence.GeofenceRefreshCoroutine
import org.json.JSONObject

class GeofenceService : Service() {
    inner class GeofenceBinder : IGeofenceService.Stub() {
        override fun setCoreSdk(sdk: CoreSdk?) {
            EventTracker.instance.setCore(sdk)
        }

        override fun loadGeofences() {
            Logger.debug("load geofences")
            // geofenceHelper is null until onCreate has run, and in that case the request is
            // silently dropped. Inside run, both this and dispatcher refer to the manager.
            geofenceHelper?.run {
                // The Java class is a compiled coroutine lambda; launch creates it with its own
                // completion.
                @Suppress("UNCHECKED_CAST")
                CoroutineScope(dispatcher).launch(block = GeofenceRefreshCoroutine(this, null) as suspend CoroutineScope.() -> Unit)
            }
        }

        override fun isPlayServicesAvailable(): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this@GeofenceService) == ConnectionResult.SUCCESS
        }

        /**
         * A null string becomes an empty JSON object. Malformed text makes the JSONObject
         * constructor throw on the calling binder thread, before any coroutine starts.
         */
        override fun updateGeofences(json: String?) {
            geofenceHelper?.run {
                @Suppress("UNCHECKED_CAST")
                CoroutineScope(dispatcher).launch(
                    block = GeofenceParseCoroutine((if (json == null) JSONObject() else JSONObject(json)), this, null) as suspend CoroutineScope.() -> Unit
                )
            }
        }

        override fun flush() {
            // Sends the events tracked in this process, then asks the main SDK to upload.
            EventTracker.instance.flush()
        }
    }

    var geofenceHelper: GeofenceManager? = null
    val binder: GeofenceBinder = GeofenceBinder()

    override fun onBind(intent: Intent?): IBinder? {
        // The constant is compared first, so a null intent or null action simply falls to the
        // invalid branch and gets no binder.
        return if ("com.minevel.sdk.geofence.GeofenceService_BIND" == intent?.action) {
            Logger.debug("onBind")
            binder
        } else {
            Logger.debug("bind but invalid action: %s", intent?.action)
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.debug("onCreate")
        geofenceHelper = GeofenceManager(this, LocationServices.getGeofencingClient(this), Dispatchers.IO)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("onDestroy")
    }
}
