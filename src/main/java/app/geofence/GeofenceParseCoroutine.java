/*
 * Coroutine body that reads a geofencing.geofences array from a JSONObject, turns each entry into
 * a CircularGeofence and passes the list to GeofenceManager.updateGeofences. The list is saved to
 * the manager's store only when updateGeofences reports a change. Nothing in it suspends, so it
 * runs straight through on whatever dispatcher launches it.
 */
package app.geofence;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class GeofenceParseCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final JSONObject jsonObject;
    public final GeofenceManager manager;

    public GeofenceParseCoroutine(JSONObject jsonObject, GeofenceManager geofenceManager, Continuation continuation) {
        super(2, continuation);
        this.jsonObject = jsonObject;
        this.manager = geofenceManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new GeofenceParseCoroutine(this.jsonObject, this.manager, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Standard SuspendLambda entry: builds a fresh instance bound to the given continuation
        // and runs it with a Unit result.
        return ((GeofenceParseCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows the exception if the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(obj);
        JSONObject json = this.jsonObject;
        Intrinsics.checkNotNullParameter(json, "jsonObject");
        JSONObject geofencing = json.optJSONObject("geofencing");
        List geofences = null;
        // A missing geofencing object or geofences array yields an empty list, which still goes to
        // updateGeofences. On the first call, that removes every stored geofence.
        if (geofencing != null) {
            JSONArray geofenceJsonArray = geofencing.optJSONArray("geofences");
            if (geofenceJsonArray == null) {
                geofenceJsonArray = new JSONArray();
            }
            geofences = new ArrayList();
            int length = geofenceJsonArray.length();
            for (int index = 0; index < length; index++) {
                try {
                    JSONObject geofenceJson = geofenceJsonArray.getJSONObject(index);
                    Intrinsics.checkNotNullExpressionValue(geofenceJson, "geofenceJsonArray.getJSONObject(index)");
                    Intrinsics.checkNotNullParameter(geofenceJson, "json");
                    CircularGeofence circularGeofence = null;
                    // A missing key or wrongly typed field is logged as a warning and that entry
                    // is skipped. The outer catch handles an element that is not a JSON object.
                    try {
                        circularGeofence = new CircularGeofence(geofenceJson.getInt("id"), geofenceJson.getString("name"), geofenceJson.getDouble("latitude"), geofenceJson.getDouble("longitude"), geofenceJson.getInt("radius"));
                    } catch (Throwable th) {
                        Logger.INSTANCE.warn(th, "convert CircularGeofence failed: %s", geofenceJson);
                    }
                    if (circularGeofence != null) {
                        geofences.add(circularGeofence);
                    }
                } catch (JSONException e) {
                    Logger.INSTANCE.error(e, "Failed to parse json to circular geofence: %d", Integer.valueOf(index), json);
                }
            }
        }
        if (geofences == null) {
            geofences = CollectionsKt.emptyList();
        }
        // Example: with three entries of which two are valid, the two-element list is passed on
        // and saved only if a remove or add was issued.
        if (this.manager.updateGeofences(geofences)) {
            this.manager.geofenceStore.saveGeofences(geofences);
        } else {
            Logger.INSTANCE.info("update geofences but not changed: %s", geofences);
        }
        return Unit.INSTANCE;
    }
}
