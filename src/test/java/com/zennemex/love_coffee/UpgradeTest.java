/*
 * Seeds what an earlier install leaves behind: a profile in the main shared preferences and a
 * version-2 event database without the parameters column. It then launches the app and checks that
 * the profile loads unchanged and that no log line contains the email. After configure reaches
 * Ready it checks that the event database is at version 3 and that a new event is stored in it.
 */
package com.zennemex.love_coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import app.events.EventStore;
import app.log.Dispatcher;
import app.prefs.PreferenceStore;
import java.util.Arrays;
import minevel.core.MinevelSdk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import testing.App;
import testing.Dart;

/** The start after an update: what the earlier version stored is taken over. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void earlierPreferencesAndEventLogAreTakenOver() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // a debug build, which logs what the SDK does
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String profile = "{\"email\":\"ana@example.com\"}";
        // The profile goes into the file named by mainPreferencesName, and commit writes it to
        // disk before launch.
        application.getSharedPreferences(Dispatcher.MainThread.mainPreferencesName(application), 0).edit()
                .putString("profileAsString", profile).commit();
        // the event log of version 2, from before its parameters column
        SQLiteDatabase old = application.openOrCreateDatabase("minevel_logged_event.db", 0, null);
        old.execSQL("CREATE TABLE minevel_logged_event (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, timestamp INTEGER NOT NULL)");
        old.execSQL("INSERT INTO minevel_logged_event (name, timestamp) VALUES ('menu_opened', 1)");
        // setVersion stores the user version that the SDK reads when it opens the database.
        old.setVersion(2);
        old.close();

        App app = App.launch(null);
        assertEquals(profile, new PreferenceStore(application).loadProfile());
        // Debug logging is on, yet no log message may contain the email.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("ana@example.com"));
        }

        // a log that cannot be copied starts empty in the current form
        app.dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Ready, 15000));
        // Version 3 is the current form, so the version-2 database was not kept as it was.
        assertEquals(3, EventStore.getInstance().database.getVersion());
        app.dart.call("logEvent", "{\"eventName\":\"first_cup\"}");
        // getEventsSince(0) returns the stored events, and the one just logged must be among them.
        assertTrue(Arrays.stream(EventStore.getInstance().getEventsSince(0)).anyMatch(e -> e.getName().equals("first_cup")));
    }
}
