/*
 * Checks the bridge the SDK exposes while it is not yet configured. An asynchronous inbox fetch is
 * answered with a ModuleNotInitialized error followed by a stop. Dart calls in this phase either
 * fail, return empty values, or finish with no value. Limit and storage settings sent then answer
 * without error, but the record limit stays at 50 until configure swaps in InboxBridge; after that
 * the stored limits and the storage flag appear. The early recommendation request never reaches
 * the backend.
 */
package app.inbox.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.coordinator.SdkHelper;
import app.inbox.InboxMessage;
import java.util.ArrayList;
import java.util.List;
import minevel.MinevelSdk;
import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

/** Before the SDK is ready: async calls are refused, settings are kept and replayed once it is up. */
@RunWith(RobolectricTestRunner.class)
public class DeferredStateTest {

    @Test
    public void refusesBeforeReadyThenReplaysSettings() throws Exception {
        App app = App.launch(null);
        Dart dart = app.dart;
        Context context = app.activity.getApplicationContext();
        // Every later step depends on this precondition: the launched app is still on the deferred
        // bridge.
        assertTrue(MinevelSdk.getInstance().getSdkBridge() instanceof DeferredState);

        List<String> seen = new ArrayList<>();
        MinevelSdk.getInstance().getSdkBridge().fetchInboxMessages(new SdkDelegate() {
            @Override
            public void onError(ErrorCode code, String message, Throwable t) {
                seen.add("error " + code);
            }

            @Override
            public void onStop() {
                seen.add("stop");
            }
        });
        // The list equality checks both the order, error first and stop second, and that nothing
        // else arrived.
        assertEquals(List.of("error " + ErrorCode.ModuleNotInitialized, "stop"), seen);
        assertEquals("ERROR", dart.call("fetchInboxMessages", "{}").errorCode);
        Dart.Reply rec = dart.call("getRecommendation", "{\"scenarioId\":\"home_top\"}");
        assertTrue(rec.done && rec.errorCode == null && rec.value == null);
        assertEquals("", dart.call("getStoredNotifications", "{}").value);
        assertEquals("[]", dart.call("getInboxes", "{}").value);

        // Each setting answers with no error code but is held: the record limit stays at its
        // default of 50 until the SDK is ready.
        assertNull(dart.call("updateInboxRecordLimit", "{\"limit\":2}").errorCode);
        assertNull(dart.call("setMaxNumStoredNotifications", "{\"limit\":4}").errorCode);
        assertNull(dart.call("enableStoredNotifications", "{}").errorCode);
        assertEquals(50, InboxMessage.getRecordLimit());

        dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        // The replayed values appear only after the bridge swap, so the checks below must wait on
        // this idle loop, capped at 15 s.
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getInstance().getSdkBridge() instanceof InboxBridge, 15000));
        assertEquals(2, InboxMessage.getRecordLimit());
        assertEquals(4L, SdkHelper.getLongPreference(context, "maxNumStoredNotifications", 10L));
        assertTrue(SdkHelper.getBooleanPreference(context, "pushNotificationStorageEnabled", false));
        assertEquals(0, Backend.received("/recommendation").size());
    }
}
