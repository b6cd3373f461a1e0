/*
 * Checks that geofence transitions delivered to the app's pending intents become uploaded SDK
 * events, and that an error delivery is logged and dropped. Real services are bound once for the
 * class, location permissions are granted, and geofencing is started until two fences are stored.
 * The transition helper builds the intent extras Play services would send: a transition code, a
 * list holding one parcel-marshalled fence, and the triggering location. The test sends an error,
 * an entry on fence 101 and an exit on fence 102. It expects one event of each kind, carrying the
 * fence's stored name and coordinates.
 */
package com.minevel.sdk.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import app.geofence.GeofenceIntents;
import app.geofence.GeofenceStorage;
import app.log.Logger;
import app.geofence2.GeofenceManagerTest;
import com.google.android.gms.location.Geofence;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import testing.Dart;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    @BeforeClass
    public static void bindRealServices() {
        GeofenceManagerTest.bindRealServices();
    }

    /** The extras Play services fills into a fence's pending intent when a transition happens. */
    static Intent transition(int transition, String fenceId, double latitude, double longitude) {
        // The fence is written into a Parcel and marshalled to bytes because the geofence_list
        // extra is an ArrayList of byte arrays; the parcel is recycled afterwards.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(fenceId).setCircularRegion(latitude, longitude, 100)
                .setExpirationDuration(-1).setTransitionTypes(3).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        // The triggering location takes the same coordinates as the fence centre, and these are
        // checked as the event's latitude and longitude.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    @Test
    public void aTransitionBecomesAnSdkEventAndAnErrorIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        GeofenceManagerTest.start();
        // Waits until both fences are stored, since the intents below target fence ids 101 and
        // 102.
        assertTrue(Dart.idleUntil(() -> new GeofenceStorage(app).loadGeofences().size() == 2, 15000));

        // Play services delivers an error, then an entry and an exit, through the pending intents the fences were
        // registered with (logging on, as in a debuggable app, to see the error logged).
        Logger.setEnabled(true);
        // The error intent carries only gms_error_code; the check at the end expects a log line
        // for it, and only one entry and one exit event overall.
        GeofenceIntents.createGeofencePendingIntent(app, 102).send(app, 0, new Intent().putExtra("gms_error_code", 1000));
        GeofenceIntents.createGeofencePendingIntent(app, 101).send(app, 0,
                transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101", 35.6596, 139.7004));
        GeofenceIntents.createGeofencePendingIntent(app, 102).send(app, 0,
                transition(Geofence.GEOFENCE_TRANSITION_EXIT, "102", 35.6718, 139.7651));

        List<JSONObject> entered = GeofenceManagerTest.uploaded("geofence_entered", 1);
        List<JSONObject> exited = GeofenceManagerTest.uploaded("geofence_exited", 1);
        assertEquals(1, entered.size());
        // Compares the whole parameters JSON as a string, so key order and the numeric id are part
        // of the check.
        assertEquals("{\"geofence_id\":101,\"geofence_name\":\"Love Coffee Shibuya\",\"latitude\":35.6596,\"longitude\":139.7004}",
                entered.get(0).getJSONObject("parameters").toString());
        assertEquals(1, exited.size());
        assertEquals("Love Coffee Ginza", exited.get(0).getJSONObject("parameters").getString("geofence_name"));
        assertTrue(ShadowLog.getLogsForTag("Minevel").stream()
                .anyMatch(log -> log.msg.equals("Get geofencing event but error: 1000, GEOFENCE_SERVICE_NOT_AVAILABLE")));
    }
}
