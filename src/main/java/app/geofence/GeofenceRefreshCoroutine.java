package app.geofence;

import af.Unit;
import af.o_2;

import ff.Continuation;

import gf.c_2;

import hf.SuspendLambda;

import java.util.ArrayList;

import of.Function2;

public final class GeofenceRefreshCoroutine extends SuspendLambda implements Function2 {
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
        c_2.c();
        o_2.b(obj);
        ArrayList geofences = this.manager.geofenceStore.loadGeofences();
        if (geofences != null) {
            this.manager.updateGeofences(geofences);
        }
        return Unit.INSTANCE;
    }
}
