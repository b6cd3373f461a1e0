/*
 * Configures the SDK with an app id that the backend has no config for and waits up to 60 s for
 * the Error state with FetchRemoteConfigFailed. It records how many config requests were made,
 * then advances the main looper ten minutes and waits for at least one more request.
 */
package com.zennemex.love_coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import minevel.core.ErrorCode;
import minevel.core.MinevelSdk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {
    @Test
    public void unknownAppIdLeavesErrorAndRetries() throws Exception {
        App app = App.launch(null);
        app.dart.call("configure", "{\"appId\":\"nosuchapp\",\"version\":\"1.0.0\"}");
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Error, 60000));
        assertEquals(ErrorCode.FetchRemoteConfigFailed, MinevelSdk.SdkStatus.getCurrentError());
        int tries = Backend.received("/config/nosuchapp.json").size();
        // The count may already exceed one, so the retry is measured against whatever number was
        // recorded here.
        assertTrue(tries >= 1);
        // the whole configuration is tried again ten minutes later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Backend.received declares a checked exception, so the condition rethrows it as an
        // AssertionError.
        assertTrue(Dart.idleUntil(() -> {
            try {
                return Backend.received("/config/nosuchapp.json").size() > tries;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 60000));
    }
}
