/*
 * Checks the crash handling the SDK installs, started through the push test harness. A failed
 * push-token fetch at configure is posted to the reporting endpoint as a warning-level JSON
 * report. An uncaught exception on another thread is always handed on to the handler the app had
 * installed first. When the crashing stack passes through SDK code, a fatal report is also stored
 * under "fatalError" in the SDK preferences; the app's own crash stores nothing.
 */
package app.coordinator;

import static com.minevel.sdk.push.fcm.PushTesting.context;
import static org.junit.Assert.*;

import com.minevel.aiqua.sdk.NotificationJobIntentService;
import com.minevel.sdk.push.fcm.PushTesting;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Dart;

/** Crash reports: an SDK crash kept as a fatal report, a handled SDK failure posted to the reporting endpoint. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportHandlerTest {
    /** The app's own crash handler, in place before the SDK starts. */
    static final List<Throwable> appHandlerGot = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        // The app handler is set only before the harness has started its app, so the SDK can wrap
        // it; later tests leave the SDK handler in place.
        if (PushTesting.app == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> appHandlerGot.add(e));
        }
        PushTesting.start();
    }

    @Test
    public void failedPushTokenFetchIsReportedToTheCrashEndpoint() throws Exception {
        // Without Google Play services the Firebase token fetch at configure fails: a non-fatal report.
        assertTrue(Dart.idleUntil(() -> !PushTesting.received("/rollbar").isEmpty(), 15000));
        JSONObject request = PushTesting.received("/rollbar").get(0);
        // A warning-level report is sent with the access token for the warning level.
        assertEquals("lovecoffee-rollbar-warn", request.getJSONObject("headers").getString("x-rollbar-access-token"));
        JSONObject data = request.getJSONObject("body").getJSONObject("data");
        assertEquals("warning", data.getString("level"));
        assertEquals("lovecoffee", data.getJSONObject("custom").getString("app_id"));
        // Accepts either trace or trace_chain, since the body may use either key.
        assertTrue(data.getJSONObject("body").has("trace") || data.getJSONObject("body").has("trace_chain"));
    }

    @Test
    public void uncaughtSdkCrashIsStoredAndTheAppHandlerStillRuns() throws Exception {
        // The SDK handler has replaced the app's as the default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        Thread app = new Thread(() -> {
            throw new IllegalStateException("app's own crash");
        });
        app.start();
        // join makes sure the handler has finished before anything is checked.
        app.join();
        assertEquals("app's own crash", appHandlerGot.get(appHandlerGot.size() - 1).getMessage());
        assertNull(SdkHelper.getSdkPreferences(context()).getString("fatalError", null));

        // Passing null makes this SDK method throw a NullPointerException on its own thread, with
        // an SDK class in the stack.
        Thread sdk = new Thread(() -> NotificationJobIntentService.isQgMessage(null));
        sdk.start();
        sdk.join();
        assertTrue(appHandlerGot.get(appHandlerGot.size() - 1) instanceof NullPointerException);
        JSONObject data = new JSONObject(SdkHelper.getSdkPreferences(context()).getString("fatalError", null))
                .getJSONObject("data");
        assertEquals("error", data.getString("level"));
        JSONObject trace = data.getJSONObject("body").getJSONObject("trace");
        assertEquals(NullPointerException.class.getName(), trace.getJSONObject("exception").getString("class"));
        // The stored frames name the SDK class the exception came from, which is what marks the
        // crash as the SDK's.
        assertTrue(trace.getJSONArray("frames").toString().contains(NotificationJobIntentService.class.getName()));
    }
}
