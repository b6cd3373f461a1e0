/*
 * Runs GeofenceManager against FakeGeofencingClient. Lists pass through GeofenceParseCoroutine,
 * which runBlocking waits for, and the main looper is then idled. EventTracker is routed to a stub
 * core that records each sendMessage call as "name params". The manager, client and event list are
 * instance fields, so each test starts fresh, while @Before resets the static initialized flag. A
 * separate test checks that making a fence's PendingIntent twice under API 30 leaves the first one
 * live.
 */
package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Looper;
import app.log.CoreSdk;
import app.log.EventTracker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The service side of a list: parsing, the set to register or remove, storage, and what is logged back. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new CopyOnWriteArrayList<>();
    final FakeGeofencingClient client = new FakeGeofencingClient();
    final GeofenceManager manager = new GeofenceManager(app, client, Dispatchers.getIO());
    final CircularGeofence shibuya = new CircularGeofence(101, "Shibuya", 35.6595, 139.7005, 150);
    final CircularGeofence ginza = new CircularGeofence(102, "Ginza", 35.6717, 139.765, 200);

    @Before
    public void logEventsHere() {
        // Without this reset, a list from an earlier test would turn this test's first list into a
        // difference instead of a full replacement.
        GeofenceManager.initialized = false;
        // Only sendMessage is recorded; the other core calls are no-ops, so events holds only
        // named messages.
        EventTracker.instance.setCore(new CoreSdk.Stub() {
            public void sendMessage(String eventName, String params) {
                events.add(eventName + " " + params);
            }

            public void sendMessageWithValue(String eventName, String params, double value, String currency) {
            }

            public void flush() {
            }

            public String getVersion() {
                return null;
            }
        });
    }

    void receive(String geofences) throws Exception {
        // Wraps the array in the geofencing.geofences envelope that the parse coroutine reads.
        JSONObject list = new JSONObject("{\"geofencing\":{\"geofences\":" + geofences + "}}");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new GeofenceParseCoroutine(list, manager, null));
        // Idles the main looper so work posted there by the manager has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRegisteredSetFollowsEachList() throws Exception {
        // The first list of the process replaces whatever was registered; malformed entries are dropped.
        manager.geofenceStore.addGeofence(new CircularGeofence(7, "Old", 1, 2, 3));
        // Entry 5 lacks a radius and entry 4 is not an object; neither reaches the client or the
        // store.
        receive("[" + shibuya.toJson() + ", {\"id\":5,\"name\":\"no radius\",\"latitude\":1,\"longitude\":2}, 4, "
                + ginza.toJson() + "]");
        // The first list removes the old fence by id ("7"), not by pending intent.
        assertEquals(List.of("7"), client.removed);
        assertEquals(List.of("101", "102"), client.added);
        assertEquals(Set.of(shibuya, ginza), manager.geofenceStore.getRegisteredGeofences());
        assertEquals(List.of(shibuya, ginza), manager.geofenceStore.loadGeofences());
        // Each applied list logs geofence_updated with null params.
        assertEquals(List.of("geofence_updated null"), events);

        // The same list again changes nothing and logs nothing.
        receive("[" + shibuya.toJson() + "," + ginza.toJson() + "]");
        assertEquals(2, client.added.size());
        assertEquals(1, events.size());

        // A later list is applied as a difference: a fence with any field changed is removed and added again.
        CircularGeofence wider = new CircularGeofence(102, "Ginza", 35.6717, 139.765, 400);
        receive("[" + wider.toJson() + "]");
        // Later removals go by pending intent for 101, which is no longer listed, and 102, which
        // changed. A set is used because removal order is not asserted.
        assertEquals(Set.of("7", "pi:101", "pi:102"), Set.copyOf(client.removed));
        // The 102 fence is added again with radius 400.
        assertEquals(List.of("101", "102", "102"), client.added);
        assertEquals(Set.of(wider), manager.geofenceStore.getRegisteredGeofences());
        assertEquals(List.of(wider), manager.geofenceStore.loadGeofences());
        assertEquals(2, events.size());
    }

    @Test
    public void aRefusedFenceIsLoggedWithItsErrorAndStaysUnregistered() throws Exception {
        // The assertion below expects status 1004 to be logged as
        // GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION.
        client.failure = new ApiException(new Status(1004));
        receive("[" + shibuya.toJson() + "]");
        // An exception that is not an ApiException is logged as GEOFENCE_UNKNOWN_ERROR.
        client.failure = new IllegalStateException("no client");
        receive("[" + ginza.toJson() + "]");
        assertEquals(List.of("geofence_updated null",
                "geofence_register_failed {\"geofence_id\":101,\"geofence_name\":\"Shibuya\",\"error\":\"GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION\"}",
                "geofence_updated null",
                "geofence_register_failed {\"geofence_id\":102,\"geofence_name\":\"Ginza\",\"error\":\"GEOFENCE_UNKNOWN_ERROR\"}"), events);
        assertEquals(Set.of(), manager.geofenceStore.getRegisteredGeofences());
        // The stored list still becomes the latest one received, even though its fence was
        // refused.
        assertEquals(List.of(ginza), manager.geofenceStore.loadGeofences());
    }

    @Test
    public void belowApi31AFencesPendingIntentMadeAgainLeavesTheRegisteredOneLive() {
        // Makes the code take its below-API-31 path; the finally block sets the value back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            PendingIntent registered = GeofenceIntents.createGeofencePendingIntent(app, 101);
            GeofenceIntents.createGeofencePendingIntent(app, 101);
            // The second call with the same request code must not cancel the intent returned by
            // the first.
            assertFalse(shadowOf(registered).isCanceled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
