package app.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Play services' geofencing client (a device service this host lacks): records the fences asked to be
 * added (request ids) and removed (ids; a removal by pending intent as "pi:" + its request code), and answers each
 * request with success, or with {@link #failure} when set.
 */
public final class FakeGeofencingClient implements GeofencingClient {
    public final List<String> added = new CopyOnWriteArrayList<>();
    public final List<String> removed = new CopyOnWriteArrayList<>();
    public volatile Exception failure;

    private Task<Void> answer() {
        return failure == null ? Tasks.forResult(null) : Tasks.forException(failure);
    }

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.getGeofences()) {
            added.add(geofence.getRequestId());
        }
        return answer();
    }

    @Override
    public Task<Void> removeGeofences(PendingIntent intent) {
        removed.add("pi:" + shadowOf(intent).getRequestCode());
        return answer();
    }

    @Override
    public Task<Void> removeGeofences(List<String> ids) {
        removed.addAll(ids);
        return answer();
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }
}
