/*
 * Binds to a geofence service in the app's own package and relays calls in both directions.
 * initialize stores the application context and starts the bind. When the connection arrives, the
 * binder is wrapped as IGeofenceService, given the coreCallback stub, and asked to load geofences.
 * The service can then call back through coreCallback to log events, flush pending events or read
 * the stored geofence config. The outgoing calls go through getService and do nothing, or return
 * false, until the connection has set geofenceService; their remote failures are logged rather
 * than thrown.
 */
package app.geofence2;

import app.coordinator.SdkCoordinator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.CoreSdk;
import app.log.Logger;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.minevel.sdk.geofence.IGeofenceService;

import app.prefs.PreferenceStore;

import app.geofence.GeofenceConfig;

import app.device.DefaultDeviceInfo;

import app.capability.CapabilityChecker;

public final class GeofenceManager {
    public static final Companion companion = new Companion(null);
    /**
     * Created eagerly when the class loads; both getInstance methods return this same object.
     */
    public static GeofenceManager instance = new GeofenceManager();
    /**
     * Null until initialize runs. The callback methods and loadGeofences read it, and getVersion
     * returns null while it is unset.
     */
    public Context context;
    /**
     * Set only when the service connects; a disconnect leaves the last reference in place.
     */
    public IGeofenceService geofenceService;
    /**
     * Binder stub handed to the remote service so it can report back. Each event method parses
     * extraParams text into a JSONObject, forwards it to SdkCoordinator, and logs any failure,
     * such as malformed JSON, instead of throwing.
     */
    public final CoreSdk.Stub coreCallback = new CoreSdk.Stub() {
        @Override // app.log.CoreSdk
        public void sendMessage(String eventName, String extraParams) {
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            try {
                // A null extraParams is passed on as null JSON. A malformed one makes the
                // JSONObject constructor throw, which is caught and logged below.
                SdkCoordinator.getInstance(GeofenceManager.this.getContext(GeofenceManager.this)).trackEvent(eventName, extraParams == null ? null : new JSONObject(extraParams));
            } catch (Throwable t) {
                Logger.logger.error(t, "log event failed: %s, %s", eventName, extraParams);
            }
        }

        @Override // app.log.CoreSdk
        public void sendMessageWithValue(String eventName, String extraParams, double eventValue, String currencyId) {
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            try {
                SdkCoordinator.getInstance(GeofenceManager.this.getContext(GeofenceManager.this)).trackEventFull(eventName, extraParams == null ? null : new JSONObject(extraParams), eventValue, currencyId);
            } catch (Throwable t) {
                Logger.logger.error(t, "log event failed: %s, %s, %f, %s", eventName, extraParams, Double.valueOf(eventValue), currencyId);
            }
        }

        @Override // app.log.CoreSdk
        public String getVersion() {
            Context context = GeofenceManager.this.getContext(GeofenceManager.this);
            if (context == null) {
                return null;
            }
            PreferenceStore store = new PreferenceStore(context);
            GeofenceConfig geofenceConfig = store.getGeofence();
            JSONObject jsonObject = geofenceConfig == null ? null : geofenceConfig.toJson();
            if (jsonObject != null) {
                return jsonObject.toString();
            }
            return null;
        }

        @Override // app.log.CoreSdk
        public void flush() {
            SdkCoordinator.getInstance(GeofenceManager.this.getContext(GeofenceManager.this)).flushPendingEvents();
        }
    };
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Logger.logger.debug("geofence service connected: %s, %s", componentName, binder);
            try {
                GeofenceManager.this.geofenceService = IGeofenceService.Stub.asInterface(binder);
                IGeofenceService service = GeofenceManager.this.getService();
                if (service != null) {
                    // The callback is registered before loading starts, so the service already
                    // holds it when it begins. A throw from either step skips what follows and is
                    // logged.
                    service.setCoreSdk(GeofenceManager.this.coreCallback);
                }
                GeofenceManager.this.loadGeofences();
            } catch (Throwable t) {
                Logger.logger.error(t, "set core sdk failed");
            }
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs; geofenceService is not cleared, so later calls still go to the old
            // binder.
            Logger.logger.debug("geofence service disconnected: %s", componentName);
        }
    };

    /**
     * Static accessors that take the manager explicitly; the anonymous callbacks above read
     * context through getContext.
     */
    public static final Context getContext(GeofenceManager geofenceManager) {
        return geofenceManager.context;
    }

    public static final GeofenceManager getSharedInstance() {
        return instance;
    }

    public static final void setGeofenceService(GeofenceManager geofenceManager, IGeofenceService service) {
        geofenceManager.geofenceService = service;
    }

    public static final CoreSdk.Stub getCoreCallback(GeofenceManager geofenceManager) {
        return geofenceManager.coreCallback;
    }

    public static final IGeofenceService getReadyService(GeofenceManager geofenceManager) {
        return geofenceManager.getService();
    }

    /**
     * Synchronized, but the instance already exists, so every call returns the same object.
     */
    public static final synchronized GeofenceManager getInstance() {
        return companion.getInstance();
    }

    public static final void triggerLoadGeofences(GeofenceManager geofenceManager) {
        geofenceManager.loadGeofences();
    }

    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Keeps the application context rather than the caller's, so a long-lived singleton does
        // not hold a shorter-lived Context.
        this.context = context.getApplicationContext();
        Logger.logger.debug("initialize, start binding geofence service");
        try {
            // The explicit action plus setPackage limits the bind to a service in this app's own
            // package; BIND_AUTO_CREATE starts that service if it is not running.
            Intent intent = new Intent("com.minevel.sdk.geofence.GeofenceService_BIND");
            intent.setPackage(context.getPackageName());
            // A false result is only logged; geofenceService then stays null, and the outgoing
            // calls do nothing.
            if (context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
                Logger.logger.debug("bind geofence service success");
            } else {
                Logger.logger.debug("bind geofence service failed");
            }
        } catch (Throwable t) {
            Logger.logger.error(t, "bind geofence service failed");
        }
    }

    public final void updateGeofences(JSONObject geofenceList) {
        try {
            IGeofenceService service = getService();
            if (service != null) {
                // A null list is sent as a null string. If the service is not connected, the
                // update is dropped after getService's warning.
                service.updateGeofences(geofenceList == null ? null : geofenceList.toString());
            }
        } catch (Throwable t) {
            Logger.logger.error(t, "update geofences failed: %s", geofenceList);
        }
    }

    public final void flushRecords() {
        try {
            IGeofenceService service = getService();
            if (service != null) {
                service.flush();
            }
        } catch (Throwable t) {
            Logger.logger.error(t, "flush geofence records failed");
        }
    }

    public final IGeofenceService getService() {
        // Warns on every call made before the connection, then returns null for the caller to
        // check.
        if (this.geofenceService == null) {
            Logger.logger.warn("geofence service not ready");
        }
        return this.geofenceService;
    }

    /**
     * Returns false both when the service is not connected and when the remote check throws, so
     * callers cannot tell those cases from a real false.
     */
    public final boolean isPlayServiceAvailable() {
        try {
            IGeofenceService service = getService();
            if (service != null) {
                return service.isPlayServicesAvailable();
            }
            return false;
        } catch (Throwable t) {
            Logger.logger.error(t, "check play service available failed");
            return false;
        }
    }

    public final void loadGeofences() {
        // Does nothing before initialize, because context is null then. With a context, the
        // capability check runs first, so a device without geofence capability never asks the
        // service to load.
        Context context = this.context;
        if (context != null) {
            DefaultDeviceInfo defaultDeviceInfo = new DefaultDeviceInfo(context);
            CapabilityChecker capabilities = new CapabilityChecker(context, defaultDeviceInfo);
            if (!capabilities.hasGeofenceCapability()) {
                Logger.logger.debug("load geofences but no geofence capability");
                return;
            }
            try {
                IGeofenceService service = getService();
                if (service != null) {
                    service.loadGeofences();
                }
            } catch (Throwable t) {
                Logger.logger.error(t, "load geofences failed");
            }
        }
    }

    /**
     * Holder whose getInstance forwards to the eagerly created shared instance.
     */
    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final synchronized GeofenceManager getInstance() {
            return GeofenceManager.getSharedInstance();
        }
    }
}
