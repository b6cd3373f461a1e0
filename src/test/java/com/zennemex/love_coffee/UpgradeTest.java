package com.zennemex.love_coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import app.log.Dispatcher;
import app.prefs.PreferenceStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import testing.App;

/** The start after an update: what the earlier version stored is taken over. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void earlierPreferencesAreTakenOver() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // a debug build, which logs what the SDK does
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String profile = "{\"email\":\"ana@example.com\"}";
        application.getSharedPreferences(Dispatcher.MainThread.mainPreferencesName(application), 0).edit()
                .putString("profileAsString", profile).commit();

        App.launch(null);
        assertEquals(profile, new PreferenceStore(application).loadProfile());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("ana@example.com"));
        }
    }
}
