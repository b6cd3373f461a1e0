/*
 * Registers and unregisters CircularGeofence values with a GeofencingClient and mirrors confirmed
 * registrations in a GeofenceStorage built from the same Context. addGeofence and removeGeofence
 * each issue one asynchronous request and touch the store only in the success listener.
 * removeGeofences removes by request id and clears the whole store on success. updateGeofences is
 * the entry point: its first call in the process, tracked by a static flag, replaces everything
 * stored, and later calls diff the incoming list against the stored set by value equality.
 */
package app.geofence;

import kotlin.collections.CollectionsKt;
import com.google.android.gms.tasks.Task;

import kotlinx.coroutines.CoroutineDispatcher;

import com.google.android.gms.common.api.ApiException;

import kotlin.Unit;

import android.content.Context;


import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.log.EventTracker;
import app.log.Logger;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;

public final class GeofenceManager {
    public final Context context;
    public final GeofencingClient geofencingClient;
    public final GeofenceStorage geofenceStore;
    public final CoroutineDispatcher dispatcher;

    /**
     * Static, so it is shared by every GeofenceManager in the process, and only the first
     * updateGeofences call on any instance takes the full-replace path. It is set before that work
     * runs.
     */
    public static boolean initialized = false;

    public GeofenceManager(Context context, GeofencingClient geofencingClient, CoroutineDispatcher dispatcher) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(geofencingClient, "geofencingClient");
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        this.context = context;
        this.geofencingClient = geofencingClient;
        this.dispatcher = dispatcher;
        this.geofenceStore = new GeofenceStorage(context);
    }

    /**
     * Builds a never-expiring circular Geofence whose request id is the decimal string of
     * geofenceId; for example, id 42 becomes "42", which is what removeGeofences later passes to
     * the client. If the builder throws, the failure is logged and no request is made. The method
     * returns before the task completes.
     */
    public final void addGeofence(final CircularGeofence geofence) {
        Intrinsics.checkNotNullParameter(geofence, "geofence");
        Geofence googleGeofence = null;
        try {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId(String.valueOf(geofence.geofenceId));
            builder.setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            builder.setTransitionTypes(3);
            googleGeofence = builder.build();
        } catch (Exception e) {
            Logger.INSTANCE.error(e, "Exception occurred when converting CircularGeofence to Geofence: %s", geofence);
        }
        if (googleGeofence == null) {
            return;
        }
        try {
            GeofencingClient geofencingClient = this.geofencingClient;
            Intrinsics.checkNotNullParameter(googleGeofence, "geofence");
            GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes the client report an enter transition right away if the
            // device is already inside the circle when registration completes.
            requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            requestBuilder.addGeofence(googleGeofence);
            GeofencingRequest request = requestBuilder.build();
            Intrinsics.checkNotNullExpressionValue(request, "Builder().apply {\n      \u2026ofence)\n        }.build()");

            // The pending intent is obtained per geofence id through GeofenceIntents;
            // removeGeofence asks for one with the same id to unregister it.
            Task task = geofencingClient.addGeofences(request, GeofenceIntents.createGeofencePendingIntent(this.context, geofence.geofenceId));
            final Geofence finalGeofence = googleGeofence;
            // Runs only when the task succeeds, so the store records a geofence only after the
            // client has confirmed it.
            final class AddCallback extends Lambda implements Function1 {
                AddCallback() {
                    super(1);
                }

                @Override
                public final Object invoke(Object obj) {
                    Logger.INSTANCE.info("Geofence has been registered successfully: %s", finalGeofence);
                    GeofenceManager.this.geofenceStore.addGeofence(geofence);
                    return Unit.INSTANCE;
                }
            }
            final Function1 addCallback = new AddCallback();
            task.addOnSuccessListener(result -> {
                invokeAddCallback(addCallback, result);
            }).addOnFailureListener(result -> {
                // On failure the store is not updated, so the next updateGeofences diff still sees
                // this geofence as unregistered and issues the add again.
                onAddGeofenceFailure(finalGeofence, geofence, result);
            });
        } catch (Throwable error) {
            Logger.INSTANCE.error(error, "add geofence exception: %s", googleGeofence);
        }
    }

    /**
     * Unregisters through the pending intent for the geofence's id rather than by request id. The
     * geofence leaves the store only once the task succeeds; a failure is only logged and the
     * stored entry stays.
     */
    public final void removeGeofence(final CircularGeofence geofence) {
        try {
            Task task = this.geofencingClient.removeGeofences(GeofenceIntents.createGeofencePendingIntent(this.context, geofence.geofenceId));
            final class RemoveCallback extends Lambda implements Function1 {
                RemoveCallback() {
                    super(1);
                }

                @Override
                public final Object invoke(Object obj) {
                    Logger.INSTANCE.info("Geofence have been successfully removed: %s", geofence);
                    GeofenceManager.this.geofenceStore.removeGeofence(geofence);
                    return Unit.INSTANCE;
                }
            }
            final Function1 removeCallback = new RemoveCallback();
            task.addOnSuccessListener(result -> {
                invokeRemoveCallback(removeCallback, result);
            }).addOnFailureListener(result -> {
                onRemoveGeofenceFailure(geofence, result);
            });
        } catch (Throwable error) {
            Logger.INSTANCE.error(error, "remove geofence exception: %s", geofence);
        }
    }

    /**
     * Collects each geofence's id as a string, matching the request ids set in addGeofence, and
     * removes them all in one request. An empty set returns before any client call. On success the
     * whole store is cleared, not only the listed ids.
     */
    public final void removeGeofences(Set geofences) {
        if (geofences.isEmpty()) {
            Logger.INSTANCE.info("deregister geofences but empty");
            return;
        }
        Collection ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(geofences, 10));
        Iterator it = geofences.iterator();
        while (it.hasNext()) {
            ids.add(String.valueOf(((CircularGeofence) it.next()).geofenceId));
        }
        final List requestIds = CollectionsKt.toMutableList(ids);
        try {
            Task task = this.geofencingClient.removeGeofences(requestIds);
            final class RemoveAllCallback extends Lambda implements Function1 {
                RemoveAllCallback() {
                    super(1);
                }

                @Override
                public final Object invoke(Object obj) {
                    Logger.INSTANCE.info("Geofences have been successfully removed: %s", requestIds);
                    GeofenceManager.this.geofenceStore.clearRegisteredGeofences();
                    return Unit.INSTANCE;
                }
            }
            final Function1 removeCallback = new RemoveAllCallback();
            task.addOnSuccessListener(result -> {
                invokeRemoveAllCallback(removeCallback, result);
            }).addOnFailureListener(result -> {
                onRemoveGeofencesFailure(requestIds, result);
            });
        } catch (Throwable error) {
            Logger.INSTANCE.error(error, "remove geofences exception: %s", requestIds);
        }
    }

    // The first call replaces every registered geofence; later calls only apply the difference.
    public final boolean updateGeofences(List geofences) {
        boolean changed = false;
        // First-call path: removes everything the store lists as registered, then adds every
        // incoming geofence. It returns true even when both lists are empty.
        if (!initialized) {
            initialized = true;
            Logger.INSTANCE.info("setup all geofences: %d", geofences.size());
            removeGeofences(this.geofenceStore.getRegisteredGeofences());
            Iterator it = geofences.iterator();
            while (it.hasNext()) {
                addGeofence((CircularGeofence) it.next());
            }
            changed = true;
            EventTracker.companion.getInstance().trackEvent("geofence_updated", null, null, null);
            return changed;
        }

        Logger.INSTANCE.info("setup updated geofences: %d", geofences.size());
        // Later calls remove each stored geofence missing from the incoming set and add each
        // incoming geofence missing from the stored set, both by full value equality. Example:
        // stored {id 7, radius 100} and incoming {id 7, radius 200} removes the old entry, adds
        // the new one and returns true; identical lists return false.
        Set incomingGeofences = CollectionsKt.toSet(geofences);
        // The stored set reflects only registrations whose success listener has already run, so a
        // request still pending looks unregistered here.
        Set registeredGeofences = this.geofenceStore.getRegisteredGeofences();
        Iterator iterator = registeredGeofences.iterator();

        while (iterator.hasNext()) {
            CircularGeofence geofence = (CircularGeofence) iterator.next();
            if (incomingGeofences.contains(geofence)) {
                continue;
            }
            this.removeGeofence(geofence);
            changed = true;
        }

        Iterator it2 = geofences.iterator();

        while (it2.hasNext()) {
            final CircularGeofence circularGeofence = (CircularGeofence) it2.next();
            if (registeredGeofences.contains(circularGeofence)) {
                continue;
            }
            this.addGeofence(circularGeofence);
            changed = true;
        }

        // geofence_updated fires when at least one remove or add was issued, whether or not those
        // tasks later succeed.
        if (changed) {
            EventTracker.companion.getInstance().trackEvent("geofence_updated", null, null, null);
        }

        return changed;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Bridges the task's success listener to the Kotlin function object; the two methods below do
     * the same for the other success paths.
     */
    public static final void invokeRemoveCallback(Function1 callback, Object result) {
        Intrinsics.checkNotNullParameter(callback, "$tmp0");
        callback.invoke(result);
    }

    public static final void invokeRemoveAllCallback(Function1 callback, Object result) {
        Intrinsics.checkNotNullParameter(callback, "$tmp0");
        callback.invoke(result);
    }

    public static final void invokeAddCallback(Function1 callback, Object result) {
        Intrinsics.checkNotNullParameter(callback, "$tmp0");
        callback.invoke(result);
    }

    /**
     * Logs the failure and sends a geofence_register_failed event carrying the geofence id, its
     * name and a status name. Only an ApiException carries a status code. Any other exception maps
     * to 0, which matches no case and, like any unlisted code, is reported as
     * GEOFENCE_UNKNOWN_ERROR.
     */
    public static final void onAddGeofenceFailure(Geofence googleGeofence, CircularGeofence circularGeofence, Exception exc) {
        try {
            Intrinsics.checkNotNullParameter(googleGeofence, "$googleGeofence");
            Intrinsics.checkNotNullParameter(circularGeofence, "$geofence");
            Intrinsics.checkNotNullParameter(exc, "exception");
            Logger.INSTANCE.error(exc, "Failed to add geofence: %s", googleGeofence);
            String errorName;
            switch (exc instanceof ApiException ? ((ApiException) exc).getStatusCode() : 0) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorName = "GEOFENCE_SERVICE_NOT_AVAILABLE";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorName = "GEOFENCE_TOO_MANY_GEOFENCES";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorName = "GEOFENCE_TOO_MANY_PENDING_INTENTS";
                    break;
                case GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION:
                    errorName = "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION";
                    break;
                case GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT:
                    errorName = "GEOFENCE_REQUEST_TOO_FREQUENT";
                    break;
                default:
                    errorName = "GEOFENCE_UNKNOWN_ERROR";
                    break;
            }
            Intrinsics.checkNotNullParameter(circularGeofence, "geofence");
            Intrinsics.checkNotNullParameter(errorName, "error");
            // JSONObject.put declares a checked JSONException, which the surrounding catch
            // rethrows unchecked through sneakyThrow.
            EventTracker.companion.getInstance().trackEvent("geofence_register_failed", new JSONObject().put("geofence_id", circularGeofence.geofenceId).put("geofence_name", circularGeofence.geofenceName).put("error", errorName), null, null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Only logs. The geofence stays in the store, so a later diff issues the removal again if the
     * geofence is still absent from the incoming list.
     */
    public static final void onRemoveGeofenceFailure(CircularGeofence circularGeofence, Exception exc) {
        Intrinsics.checkNotNullParameter(circularGeofence, "$geofence");
        Intrinsics.checkNotNullParameter(exc, "exception");
        Logger.INSTANCE.error(exc, "Exception occurred when removing geofence: %s", circularGeofence);
    }

    /**
     * Only logs. The store is not cleared, so the next diff still compares against the stored
     * entries.
     */
    public static final void onRemoveGeofencesFailure(List requestIds, Exception exc) {
        Intrinsics.checkNotNullParameter(requestIds, "$requestIds");
        Intrinsics.checkNotNullParameter(exc, "exception");
        Logger.INSTANCE.error(exc, "Exception occurred when removing geofences: %s", requestIds);
    }
}
