/*
 * Feeds data messages through the SDK's Firebase receiver and then runs the notification work the
 * receiver enqueued. It checks the notification in Robolectric's notification manager and the
 * events uploaded to /dback. The QueueingJobScheduler shadow captures each JobIntentService work
 * intent, so receive and runJobs can finish that work before the assertions run. Every test calls
 * PushTesting.start first, and the cases cover styles, blocking rules, network type, the Dart
 * entry point and silent pushes.
 */
package com.minevel.sdk.push.fcm;

import static com.minevel.sdk.push.fcm.PushTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.*;
import android.app.job.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.telephony.TelephonyManager;
import com.google.firebase.messaging.RemoteMessage;
import com.minevel.aiqua.sdk.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import testing.*;

/** A push as Firebase delivers it, through the SDK's receivers and its notification job, to the notification shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTesting.QueueingJobScheduler.class)
public class FcmPushReceiverTest {
    @Before
    public void start() throws Exception {
        // This must run before receive or uploaded, because uploaded calls through the static app,
        // which stays null until start has configured it.
        PushTesting.start();
    }

    @Test
    public void minevelPushIsShownWithItsEventsAndOtherMessagesAreLeftAlone() throws Exception {
        // push builds the source, id, type, title and message fields, and the third argument is
        // raw JSON appended after message, so it must start with a comma or be empty.
        receive(push(501, "basic", ",\"deepLink\":\"lovecoffee://offers\""));
        // Without pileUp the notification is found under Android id 281739 rather than its
        // notificationId, while the pileUp pushes further down are looked up by their own ids.
        Notification n = shown(281739);
        assertEquals("Latte 501", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 for 1", n.extras.getString(Notification.EXTRA_TEXT));
        // Each push gets a channel named after its notificationId, and the next line checks that
        // the SDK also created that channel.
        assertEquals("AIQUA_501", n.getChannelId());
        assertNotNull(notifications().getNotificationChannel("AIQUA_501"));
        // uploaded flushes first and then polls the /dback batches for up to 10 s, so an empty
        // list means the event never arrived.
        assertFalse(uploaded("notification_received", "501").isEmpty());
        assertFalse(uploaded("notification_displayed", "501").isEmpty());

        // Redelivered: not shown twice. Another sender's message: left alone.
        notifications().cancelAll();
        // This is the same notificationId 501 after cancelAll, so an empty shade shows that the
        // repeat was dropped rather than posted again.
        receive(push(501, "basic", ""));
        // This message differs from push only in its source, so the source alone decides whether
        // the SDK handles it.
        receive("{\"source\":\"other\",\"notificationId\":502,\"type\":\"basic\",\"title\":\"Hi\"}");
        // A message that is not JSON must post nothing and must not throw out of
        // onMessageReceived.
        receive("not json");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void eachTypeIsShownInItsStyle() throws Exception {
        // pileUp keeps each style under its own id, so each of the pushes below can be read back
        // by its notificationId.
        String pile = ",\"pileUp\":true";
        receive(push(601, "banner", pile + ",\"imageUrl\":\"" + image("banner") + "\""));
        assertNotNull(shown(601).extras.get(Notification.EXTRA_PICTURE));
        receive(push(602, "carousel", pile + ",\"carousel\":[{\"image\":\"" + image("c1") + "\",\"title\":\"One\"},"
                + "{\"image\":\"" + image("c2") + "\",\"title\":\"Two\"},{\"image\":\"" + image("c3") + "\"}]"));
        // Carousel and slider are drawn in custom views, so only the presence of a big content
        // view is checked.
        assertNotNull(shown(602).bigContentView);
        receive(push(603, "slider", pile + ",\"slider\":[{\"image\":\"" + image("s1") + "\"},{\"image\":\"" + image("s2") + "\"}]"));
        assertNotNull(shown(603).bigContentView);
        receive(push(604, "animation", pile + ",\"animation\":{\"images\":[\"" + image("a1") + "\",\"" + image("a2")
                + "\"],\"secondsToRun\":1,\"millisecondsToRefresh\":100}"));
        // The animation's notification work keeps a task running, so the test waits up to 10 s for
        // it to end before reading the result.
        assertTrue(Dart.idleUntil(() -> !NotificationJobIntentService.isTaskRunning(), 10000));
        assertNotNull(shown(604).extras.get(Notification.EXTRA_PICTURE));

        // An image that does not load: the text of the push is still shown.
        receive(push(605, "banner", ",\"imageUrl\":\"" + Backend.url() + "/push/missing.png\""));
        // Without pileUp this push lands on id 281739, and its title proves that the text was
        // posted even though the image failed.
        assertEquals("Latte 605", shown(281739).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shown(281739).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void blackoutExpiryChannelAndNetworkTypeDecideTheShow() throws Exception {
        // The blackout window is written as HH:mm in UTC, from one hour before now to one hour
        // after, so the push arrives inside it.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        hhmm.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        receive(push(701, "basic", ",\"pileUp\":true,\"blackout\":{\"start\":\"" + hhmm.format(new Date(now - 3600_000))
                + "\",\"end\":\"" + hhmm.format(new Date(now + 3600_000)) + "\",\"timezone\":\"UTC\"}"));
        assertNull(shown(701));
        assertFalse(uploaded("aiq_notification_blocked", "701").isEmpty());
        // The received event is still uploaded for a blocked push and carries an
        // in_blackout_window field.
        assertTrue(uploaded("notification_received", "701").get(0).toString().contains("\"in_blackout_window\""));
        // expiration_time is in seconds, so now / 1000 - 60 lies a minute in the past and blocks
        // 702, while 703 at +600 lies ten minutes ahead and is shown.
        receive(push(702, "basic", ",\"pileUp\":true,\"expiration_time\":" + (now / 1000 - 60)));
        assertNull(shown(702));
        assertFalse(uploaded("aiq_notification_blocked", "702").isEmpty());
        receive(push(703, "basic", ",\"pileUp\":true,\"expiration_time\":" + (now / 1000 + 600)));
        assertNotNull(shown(703));

        // The app's own channel: shown only once the app has created it.
        receive(push(704, "basic", ",\"pileUp\":true,\"channelId\":\"po\""));
        // The channel po does not exist yet, so nothing is posted, even with pileUp.
        assertNull(shown(704));
        notifications().createNotificationChannel(new NotificationChannel("po", "Offers", NotificationManager.IMPORTANCE_DEFAULT));
        receive(push(705, "basic", ",\"pileUp\":true,\"channelId\":\"po\""));
        assertEquals("po", shown(705).getChannelId());

        // On 4G a push for Wi-Fi is not shown, unless it may show its text only.
        Application service = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted because reading the data network type from TelephonyManager
        // requires it.
        shadowOf(service).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The active network now reports only a cellular transport, and with the LTE data type the
        // device counts as being on 4G rather than Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // networkType wifi limits this banner to Wi-Fi, and both pushes below share it.
        String banner = ",\"pileUp\":true,\"networkType\":\"wifi\",\"imageUrl\":\"" + image("wifi") + "\"";
        receive(push(706, "banner", banner));
        assertNull(shown(706));
        receive(push(707, "banner", banner + ",\"showTextOnly\":true"));
        // With showTextOnly the push falls back to big-text style carrying the message, and the
        // check after this confirms it has no picture.
        assertEquals("2 for 1", shown(707).extras.getString(Notification.EXTRA_BIG_TEXT));
        assertNull(shown(707).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void dartHandsAPushToTheSdk() throws Exception {
        // The Dart methods take the push wrapped twice: the push string sits in a message field,
        // and that object is serialized again into messageString.
        String args = new JSONObject().put("messageString",
                new JSONObject().put("message", push(801, "basic", ",\"pileUp\":true")).toString()).toString();
        assertEquals(true, app.dart.call("isMinevelPush", args).value);
        // An empty message object and a messageString that is not JSON both answer false rather
        // than an error.
        assertEquals(false, app.dart.call("isMinevelPush", "{\"messageString\":\"{\\\"message\\\":\\\"{}\\\"}\"}").value);
        assertEquals(false, app.dart.call("isMinevelPush", "{\"messageString\":\"not json\"}").value);
        assertNull(app.dart.call("handlePushMessage", args).errorCode);
        // handlePushMessage only enqueues the work, so the notification exists only after runJobs.
        runJobs();
        assertEquals("Latte 801", shown(801).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void silentPushRefreshesTheProfileAndFinishesItsJob() throws Exception {
        // Requests to /user are counted first, because setup may already have fetched the profile.
        int before = received("/user").size();
        Bundle data = new Bundle();
        // A silent push carries an events array instead of a message field, and these two events
        // ask for in-app and geofence updates.
        data.putString("events", "[{\"event\":\"update_inapps\"},{\"event\":\"update_geofences\"}]");
        Robolectric.buildService(FcmPushReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
        runJobs();
        // Receiving the silent push schedules job 1001, whose extras carry the events to the job
        // service.
        JobInfo job = shadowOf((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1001);
        assertEquals(SilentPushEventJobService.class.getName(), job.getService().getClassName());

        SilentPushEventJobService service = Robolectric.buildService(SilentPushEventJobService.class).create().get();
        // JobParameters has no public constructor, so it is built by reflection with the pending
        // job's id and extras, and the argument list must match that hidden constructor exactly or
        // the call fails.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                from(IBinder.class, null), from(String.class, null), from(int.class, 1001),
                from(PersistableBundle.class, job.getExtras()), from(Bundle.class, null), from(ClipData.class, null),
                from(int.class, 0), from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
        // A true return means the job goes on in the background, so the test then polls until
        // jobFinished has been called.
        assertTrue(service.onStartJob(params));
        assertTrue(Dart.idleUntil(() -> shadowOf(service).getIsJobFinished(), 15000));
        assertTrue(Dart.idleUntil(() -> received("/user").size() > before, 10000));
        List<JSONObject> fetched = received("/user");
        // The newest /user request asks for in-app data with inapp=1, which follows from the
        // update_inapps event.
        assertEquals("1", fetched.get(fetched.size() - 1).getJSONObject("query").getString("inapp"));
    }
}
