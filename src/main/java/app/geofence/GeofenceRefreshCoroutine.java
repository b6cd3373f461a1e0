/*
 * Coroutine body that reloads the geofence list kept in the manager's store and feeds it back
 * through GeofenceManager.updateGeofences. On the process's first update this re-registers every
 * geofence in the list. It does not save the result again.
 */
package app.geofence;

import kotlin.Unit;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.ArrayList;

import kotlin.jvm.functions.Function2;

public final class GeofenceRefreshCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final GeofenceManager manager;

    public GeofenceRefreshCoroutine(GeofenceManager geofenceManager, Continuation continuation) {
        super(2, continuation);
        this.manager = geofenceManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new GeofenceRefreshCoroutine(this.manager, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GeofenceRefreshCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        // A null list skips the update entirely, so the static first-call flag in GeofenceManager
        // stays unset.
        ArrayList geofences = this.manager.geofenceStore.loadGeofences();
        if (geofences != null) {
            this.manager.updateGeofences(geofences);
        }
        return Unit.INSTANCE;
    }
}
