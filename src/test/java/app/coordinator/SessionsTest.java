package app.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import app.log.DealCache;
import app.log.Logger;
import app.prefs.PreferenceStore;
import com.minevel.minevel_flutter.EventsTest;
import com.minevel.sdk.push.fcm.PushTesting;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import testing.App;
import testing.Backend;
import testing.Dart;

/**
 * Sessions (launch events and the user-server refresh a move to foreground starts), and the install referrer and
 * advertising id, which fall back as the code says where Google Play is missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTesting.QueueingJobScheduler.class)
public class SessionsTest {
    private static App started;
    private static Context context;

    @Before
    public void start() throws Exception {
        Logger.setEnabled(true); // the debug lines of the fallback paths
        if (started == null) {
            started = App.configured();
            context = started.activity.getApplicationContext();
        }
    }

    static int uploads(String name) {
        try {
            return EventsTest.uploaded(name).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int userAsks() {
        try {
            return Backend.received("/user").size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    static long logCount(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    static JSONObject query(List<JSONObject> requests, int index) throws Exception {
        return requests.get(index < 0 ? requests.size() + index : index).getJSONObject("query");
    }

    @Test
    public void foregroundTracksLaunchEventsAndRefreshesFromTheUserServer() throws Exception {
        started.dart.call("flush", "{}");
        assertTrue(Dart.idleUntil(() -> uploads("first_app_launched") == 1 && uploads("app_launched") == 1, 30000));
        List<JSONObject> asked = Backend.received("/user");
        JSONObject first = query(asked, 0);
        assertEquals("lovecoffee/1/1/1", first.getString("appId") + "/" + first.getString("inapp") + "/"
                + first.getString("exitPush") + "/" + first.getString("firstTime"));
        // the answer's exit push is kept, so later requests no longer ask for one
        assertTrue(Dart.idleUntil(() -> !new PreferenceStore(context).getFirstExitPush().isEmpty(), 10000));

        // to background (700 ms after the last stop) and back to foreground
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(started.activity);
        in.callActivityOnStop(started.activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        in.callActivityOnRestart(started.activity);
        in.callActivityOnStart(started.activity);
        in.callActivityOnResume(started.activity);
        started.dart.call("flush", "{}");
        assertTrue(Dart.idleUntil(() -> uploads("app_launched") == 2, 30000));
        assertEquals(1, uploads("first_app_launched"));
        assertTrue(Dart.idleUntil(() -> userAsks() == asked.size() + 1, 15000));
        List<JSONObject> again = Backend.received("/user");
        assertEquals("0", query(again, -1).getString("exitPush"));

        // the facade's session start runs the same session
        minevel.core.MinevelSdk.shared.startSession();
        started.dart.call("flush", "{}");
        assertTrue(Dart.idleUntil(() -> uploads("app_launched") == 3, 30000));
        assertTrue(Dart.idleUntil(() -> userAsks() == again.size() + 1, 15000));
        assertEquals(1, uploads("first_app_launched"));
    }

    @Test
    public void userServerAnswerServesFailedRefreshesFor300Seconds() throws Exception {
        SdkCoordinator coordinator = SdkCoordinator.getInstance(context);
        PreferenceStore prefs = new PreferenceStore(context);
        String endpoint = prefs.getUserServerEndpoint();
        assertTrue(Dart.idleUntil(() -> new UserServer((android.app.Application) context, null).getCachedUser() != null, 20000));
        prefs.setUserServerEndpoint(Backend.url() + "/user-down");
        try {
            AtomicInteger completed = new AtomicInteger();
            long failures = logCount("User server fetching error network.http");
            // within 300 s the last answer stands in for the failed one
            coordinator.refreshProfile(true, false, completed::incrementAndGet);
            assertTrue(Dart.idleUntil(() -> logCount("User server fetching error network.http") > failures, 20000));
            assertEquals(1, completed.get());

            // 301 s later (the cached answer's expiry and the first launch moved back) nothing stands in
            DealCache cache = new DealCache((android.app.Application) context);
            JSONObject entry = cache.readJson("user_server", true);
            entry.put("expireAt", entry.getLong("expireAt") - 301_000L);
            cache.prefs.edit().putString("user_server", entry.toString()).commit();
            prefs.setFirstOpenTime(prefs.getFirstOpenTime() - 25 * 3600_000L);
            coordinator.refreshProfile(true, false, completed::incrementAndGet);
            assertTrue(Dart.idleUntil(() -> logCount("User server fetching error network.http") > failures + 1, 20000));
            assertEquals(1, completed.get());
            List<JSONObject> down = Backend.received("/user-down");
            assertEquals(2, down.size());
            // past the first day since the first launch, firstTime is 0
            assertEquals("1/0", query(down, 0).getString("firstTime") + "/" + query(down, 1).getString("firstTime"));
        } finally {
            prefs.setUserServerEndpoint(endpoint);
        }
    }

    @Test
    public void installReferrerAndAdvertisingIdFallBackWithoutGooglePlay() throws Exception {
        // the remote config enables the referrer; without the Play Store's service the client answers
        // FEATURE_NOT_SUPPORTED, so the referrer counts as collected, with nothing recorded, and is not asked again
        PreferenceStore prefs = new PreferenceStore(context);
        assertTrue(Dart.idleUntil(prefs::isInstallReferrerCollected, 20000));
        SdkCoordinator coordinator = SdkCoordinator.getInstance(context);
        coordinator.eventTracker.collectInstallReferrer();
        assertTrue(logged("collect install referrer but not necessary"));
        // the advertising id: Google Play services missing, so no aaid rides on the batches
        coordinator.eventTracker.refreshAdvertisingId(true);
        assertTrue(Dart.idleUntil(() -> logged("GooglePlayServicesNotAvailableException"), 20000));

        // the user details the SDK sends (collectAaid on): the device facts, no advertising info
        SdkHelper.requestUserDetails(context);
        PushTesting.runJobs();
        started.dart.call("logEvent", "{\"eventName\":\"details_sent\"}");
        EventsTest.flushUntilUploaded(context, started.dart, "details_sent");
        JSONObject details = new JSONObject();
        JSONArray batches = EventsTest.keptBatches();
        for (int b = 0; b < batches.length(); b++) {
            JSONObject batch = batches.getJSONObject(b);
            assertFalse(batch.toString(), batch.has("aaid"));
            assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), batch.getString("os_version"));
            JSONObject d = batch.getJSONObject("user_details");
            for (java.util.Iterator<String> keys = d.keys(); keys.hasNext(); ) {
                String key = keys.next();
                details.put(key, d.get(key));
            }
        }
        assertTrue(details.toString(), details.has("deviceInfo") && details.has("sdkVersion"));
        assertFalse(details.toString(), details.has("advInfo") || details.has("referrer_url"));
        assertEquals("", SdkHelper.getSdkPreferences(context).getString("aid", ""));

        // collectAaid off: the advertising id is not asked for
        java.util.function.LongSupplier tries = () -> ShadowLog.getLogs().stream()
                .filter(l -> l.type == android.util.Log.WARN && l.msg.contains("get advertising info failed")).count();
        assertTrue(tries.getAsLong() > 0);
        long before = tries.getAsLong();
        assertEquals(null, started.dart.call("setDataTrackingConfig",
                "{\"config\":\"{\\\"default\\\":{\\\"collectAaid\\\":false}}\"}").errorCode);
        SdkHelper.requestUserDetails(context);
        PushTesting.runJobs();
        assertEquals(before, tries.getAsLong());
    }
}
