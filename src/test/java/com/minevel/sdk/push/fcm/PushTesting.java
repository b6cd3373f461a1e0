package com.minevel.sdk.push.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.os.*;
import com.google.firebase.messaging.RemoteMessage;
import com.minevel.aiqua.sdk.NotificationJobIntentService;
import java.util.*;
import minevel.MinevelSdk;
import org.json.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowJobScheduler;
import testing.*;

/** The push tests' start and the Android parts they play: Firebase, the job scheduler, the user at the shade. */
public final class PushTesting {
    /** Keeps the work JobIntentService enqueues, so the test runs it as the job would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    public static App app;

    /** Starts the app once per test class: the manifest's provider (as at process start), MainActivity, configure. */
    public static void start() throws Exception {
        if (app == null) {
            app = App.configured();
            Dart.idleUntil(() -> false, 300);
            runJobs();
        }
    }

    /** The application the SDK runs in. */
    public static Application context() {
        return (Application) MinevelSdk.Companion.getInstance().getAppContext();
    }

    public static String push(long id, String type, String more) {
        return "{\"source\":\"QG\",\"notificationId\":" + id + ",\"type\":\"" + type
                + "\",\"title\":\"Latte " + id + "\",\"message\":\"2 for 1\"" + more + "}";
    }

    public static String image(String name) throws Exception {
        return Backend.url() + "/push/images/" + name + ".png";
    }

    /** Runs the queued JobIntentService work as the job does, until none is left. */
    public static void runJobs() throws Exception {
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (QueueingJobScheduler.work.isEmpty()) {
                return;
            }
            service.onHandleWork(QueueingJobScheduler.work.remove(0));
        }
    }

    /** A data message as Firebase hands it to the app's messaging service, then the work it starts. */
    public static void receive(String message) throws Exception {
        Bundle data = new Bundle();
        data.putString("message", message);
        Robolectric.buildService(FcmPushReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
        runJobs();
    }

    public static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Notification shown(int androidId) {
        return shadowOf(notifications()).getNotification(androidId);
    }

    /** The user taps: the notification's pending intent goes out and its work runs. */
    public static void send(PendingIntent intent) throws Exception {
        intent.send();
        runJobs();
    }

    /** The requests the backend stand-in has received on a path. */
    public static List<JSONObject> received(String path) {
        try {
            return Backend.received(path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The events the device backend has received (after a flush) with this name and text. */
    public static List<JSONObject> uploaded(String eventName, String containing) throws Exception {
        app.dart.call("flush", "{}");
        List<JSONObject> found = new ArrayList<>();
        Dart.idleUntil(() -> {
            found.clear();
            for (JSONObject batch : received("/dback")) {
                JSONArray events = batch.optJSONObject("body").optJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.optJSONObject(i);
                    if (e.optString("eventName").equals(eventName) && e.toString().contains(containing)) {
                        found.add(e);
                    }
                }
            }
            return !found.isEmpty();
        }, 10000);
        return found;
    }

    /** The profile the device backend has received, merged over its batches. */
    public static JSONObject profileSent() throws Exception {
        JSONObject profile = new JSONObject();
        for (JSONObject batch : received("/dback")) {
            JSONObject p = batch.getJSONObject("body").getJSONObject("profiles");
            for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, p.get(key));
            }
        }
        return profile;
    }
}
