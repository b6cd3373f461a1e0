/*
 * Starts the app and the SDK, then tracks a native screen so that the init reply stores the uuid,
 * usid and sid. A RESET_SESSION broadcast carrying a timer in seconds re-stores the usid and sid
 * with that expiry. Without a timer they expire at once, and the uuid's value and expiry are never
 * touched.
 */
package app.cymenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.zennemex.love_coffee.MainActivity;
import minevel.core.MinevelSdk;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.App;
import testing.Backend;
import testing.Dart;

/** The RESET_SESSION broadcast re-stores the CymeNia session ids with the expiry it names. */
@RunWith(RobolectricTestRunner.class)
public class SessionResetReceiverTest {
    @Test
    public void resetSessionBroadcastReStoresTheSessionIdsWithItsTimer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.pointSdkAt(Backend.url() + "/config");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, App.startIntent(null)).setup().get();
        new Dart(main.flutterEngine.getDartExecutor().getBinaryMessenger())
                .call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Ready, 15000));
        // Tracking a screen sends the init, and its reply supplies the ids that are stored.
        minevel.MinevelSdk.getInstance().getCymeNiaSdk().queueActivityWithoutView(main, TrackingManagerTest.screenTypes("home"));
        JSONObject ids = TrackingManagerTest.initFor("home").getJSONObject("reply");
        SessionStorage storage = new SessionStorage(app);
        String sid = ids.getString("sid");
        assertTrue(Dart.idleUntil(() -> sid.equals(storage.getString("cymeNiaSid")), 15000));
        // The uuid's expiry is kept so the test can show later that the broadcast leaves it alone.
        long uuidExpiry = storage.readJson("cymeNiaUuid", true).getLong("expireAt");

        // Taken before sending, so a timer of 60 must give an expiry between before + 60000 and
        // the time after delivery + 60000.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent("com.minevel.cymenia.RESET_SESSION").putExtra("timer", 60));
        app.sendBroadcast(new Intent("com.minevel.cymenia.OTHER").putExtra("timer", 0)); // not this receiver's
        // Idling the main looper delivers both broadcasts to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[] {"cymeNiaUsid", "cymeNiaSid"}) {
            long expiry = storage.readJson(key, true).getLong("expireAt");
            assertTrue(key + " " + (expiry - before), expiry >= before + 60000 && expiry <= System.currentTimeMillis() + 60000);
        }
        // Only the expiry changes; the stored usid keeps its value.
        assertEquals(ids.getString("usid"), storage.getString("cymeNiaUsid"));
        assertEquals(uuidExpiry, storage.readJson("cymeNiaUuid", true).getLong("expireAt"));

        // without a timer the ids expire at once
        app.sendBroadcast(new Intent("com.minevel.cymenia.RESET_SESSION"));
        shadowOf(Looper.getMainLooper()).idle();
        // An expired id reads back as null; up to 1 s of polling is allowed for both ids.
        assertTrue(Dart.idleUntil(() -> storage.getString("cymeNiaSid") == null && storage.getString("cymeNiaUsid") == null, 1000));
        assertEquals(ids.getString("uuid"), storage.getString("cymeNiaUuid"));
    }
}
