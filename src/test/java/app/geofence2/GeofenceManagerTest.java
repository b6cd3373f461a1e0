package app.geofence2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.geofence.CircularGeofence;
import app.geofence.FakeGeofencingClient;
import app.geofence.GeofenceStorage;
import com.minevel.sdk.MinevelContentProvider;
import com.minevel.sdk.geofence.GeofenceService;
import com.minevel.sdk.geofence.IGeofenceService;
import com.zennemex.love_coffee.MainActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kotlinx.coroutines.Dispatchers;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testing.App;
import testing.Backend;
import testing.Dart;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";

    /** bindService reaches the service the manifest declares for the intent, as on a device. */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** The start as Android runs it: the manifest's provider at process start, MainActivity, configure from Dart. */
    public static ActivityController<MainActivity> start() throws Exception {
        Robolectric.setupContentProvider(MinevelContentProvider.class, "com.zennemex.love_coffee.minevelcontentprovider");
        App.pointSdkAt(Backend.url() + "/config");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, App.startIntent(null)).setup();
        new Dart(activity.get().flutterEngine.getDartExecutor().getBinaryMessenger())
                .call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        return activity;
    }

    /** The parameters of the events named so that reached the device backend, flushing until there are n of them. */
    public static List<JSONObject> uploaded(String eventName, int n) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        Set<String> seen = new java.util.HashSet<>();
        for (int round = 0; round < 40 && found.size() < n; round++) {
            GeofenceManager.instance.flushRecords();
            Dart.idleUntil(() -> false, 500);
            for (JSONObject request : Backend.received("/dback")) {
                JSONArray events = request.getJSONObject("body").getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    if (events.getJSONObject(i).getString("eventName").equals(eventName)
                            && seen.add(events.getJSONObject(i).getString("uuid"))) {
                        found.add(events.getJSONObject(i));
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void storedFencesLoadAtStartAndTheServerListBecomesTheRegisteredSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(FINE, BACKGROUND);
        // What a previous run left: its list, with fence 7 registered.
        GeofenceStorage storage = new GeofenceStorage(app);
        CircularGeofence old = new CircularGeofence(7, "Old shop", 35.0, 139.0, 100);
        storage.saveGeofences(List.of(old));
        storage.addGeofence(old);
        ActivityController<MainActivity> activity = start();

        // The user server's list (stubs/backend/data/geofence-lovecoffee.json) replaces the stored one.
        CircularGeofence shibuya = new CircularGeofence(101, "Love Coffee Shibuya", 35.6595, 139.7005, 150);
        CircularGeofence ginza = new CircularGeofence(102, "Love Coffee Ginza", 35.6717, 139.765, 200);
        assertTrue(Dart.idleUntil(() -> List.of(shibuya, ginza).equals(storage.loadGeofences()), 15000));
        // Play services is missing on this host: the real client refuses each fence (the stored one at start, then
        // the server's), and each refusal is logged back into the SDK, as is each update of the set.
        Set<Object> refused = new java.util.HashSet<>();
        for (JSONObject event : uploaded("geofence_register_failed", 3)) {
            refused.add(event.getJSONObject("parameters").getInt("geofence_id"));
            assertEquals("GEOFENCE_UNKNOWN_ERROR", event.getJSONObject("parameters").getString("error"));
        }
        assertEquals(Set.of(7, 101, 102), refused);
        assertEquals(2, uploaded("geofence_updated", 2).size());
        assertEquals(Set.of(old), storage.getRegisteredGeofences());

        // With a client that registers (as Play services does), the next list the server sends, when the app comes
        // back to the foreground, makes the registered set equal the list: the stale fence removed, the others added.
        Field outer = GeofenceService.GeofenceBinder.class.getDeclaredField("this$0");
        outer.setAccessible(true);
        GeofenceService service = (GeofenceService) outer.get(GeofenceManager.instance.geofenceService);
        FakeGeofencingClient client = new FakeGeofencingClient();
        service.setGeofenceHelper(new app.geofence.GeofenceManager(service, client, Dispatchers.getIO()));
        activity.pause().resume();
        assertTrue(Dart.idleUntil(() -> Set.of(shibuya, ginza).equals(storage.getRegisteredGeofences()), 15000));
        assertEquals(List.of("101", "102"), client.added);
        assertEquals(List.of("pi:7"), client.removed);
        assertEquals("1", Backend.received("/user").get(1).getJSONObject("query").getString("geofencing"));
        assertEquals(3, uploaded("geofence_updated", 3).size());
    }

    @Test
    public void storedFencesAreLoadedOnlyWithPreciseAndBackgroundLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        GeofenceManager manager = new GeofenceManager();
        manager.loadGeofences();
        manager.context = app;
        manager.geofenceService = new IGeofenceService.Stub() {
            public void setCoreSdk(app.log.CoreSdk sdk) {
            }

            public void loadGeofences() {
                calls.add("load");
            }

            public boolean isPlayServicesAvailable() {
                return false;
            }

            public void updateGeofences(String json) {
                calls.add(json);
            }

            public void flush() {
            }
        };
        manager.loadGeofences();
        shadowOf(app).grantPermissions(FINE);
        manager.loadGeofences();
        assertEquals(List.of(), calls);
        shadowOf(app).grantPermissions(BACKGROUND);
        manager.loadGeofences();
        manager.updateGeofences(new JSONObject("{\"geofencing\":{\"geofences\":[]}}"));
        assertEquals(List.of("load", "{\"geofencing\":{\"geofences\":[]}}"), calls);
    }
}
