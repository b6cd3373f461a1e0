package app.geofence2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.geofence.CircularGeofence;
import app.geofence.GeofenceStorage;
import com.zennemex.love_coffee.MainActivity;
import java.util.List;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Backend;
import testing.Dart;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PROBE service at test start: " + GeofenceManager.instance.geofenceService + " prop " + System.getProperty("robolectric.bindRealServices"));
        System.out.println("PROBE resolve " + app.getPackageManager().resolveService(new Intent("com.minevel.sdk.geofence.GeofenceService_BIND").setPackage(app.getPackageName()), 0));
        System.out.println("PROBE bound " + shadowOf(app).getBoundServiceConnections());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        new GeofenceStorage(app).saveGeofences(List.of(new CircularGeofence(7, "Old shop", 35.0, 139.0, 100)));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.minevel.internal.remoteconfig.endpoint", Backend.url() + "/config");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("PROBE service after setup: " + GeofenceManager.instance.geofenceService);
        Dart dart = new Dart(a.flutterEngine.getDartExecutor().getBinaryMessenger());
        System.out.println("PROBE configure " + dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}"));
        Dart.idleUntil(() -> { try { return !Backend.received("/user").isEmpty(); } catch (Exception e) { return false; } }, 20000);
        Dart.idleUntil(() -> false, 3000);
        System.out.println("PROBE stored " + new GeofenceStorage(app).loadGeofences() + " registered " + new GeofenceStorage(app).getRegisteredGeofences());
        System.out.println("PROBE flush " + dart.call("flush", "{}"));
        Dart.idleUntil(() -> false, 3000);
        System.out.println("PROBE user " + Backend.received("/user"));
        System.out.println("PROBE dback " + Backend.received("/dback"));
    }
}
