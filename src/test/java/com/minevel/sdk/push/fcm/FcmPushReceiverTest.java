package com.minevel.sdk.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.minevel.aiqua.sdk.NotificationJobIntentService;
import com.zennemex.love_coffee.MainActivity;
import java.util.ArrayList;
import java.util.List;
import minevel.MinevelSdk;
import minevel.core.MinevelSdk.SdkStatus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import testing.App;
import testing.Dart;

/** A push as Firebase delivers it, through the SDK's receivers and its notification job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FcmPushReceiverTest.QueueingJobScheduler.class)
public class FcmPushReceiverTest {
    /** The job scheduler keeping the work JobIntentService enqueues, so the test runs it as the job would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(item.getIntent());
            }
            return super.enqueue(job, item);
        }
    }

    static Dart dart;

    @Before
    public void start() throws Exception {
        long t0 = System.currentTimeMillis();
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        Robolectric.setupContentProvider(com.minevel.sdk.MinevelContentProvider.class,
                "com.zennemex.love_coffee.minevelcontentprovider");
        dart = App.configured().dart;
        System.out.println("DBG boot " + (System.currentTimeMillis() - t0));
    }

    static void runJobs() throws Exception {
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        while (true) {
            Intent next;
            synchronized (QueueingJobScheduler.work) {
                if (QueueingJobScheduler.work.isEmpty()) {
                    return;
                }
                next = QueueingJobScheduler.work.remove(0);
            }
            service.onHandleWork(next);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    static RemoteMessage push(String message) {
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putString("google.message_id", "m-" + System.nanoTime());
        return new RemoteMessage(b);
    }

    @Test
    public void minevelPushIsShown() throws Exception {
        long t0 = System.currentTimeMillis();
        System.out.println("DBG provider " + fcm.FcmPushProvider.getInstance() + app.push.PushHandler.handlers + " enabled " + RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(new android.content.ComponentName(RuntimeEnvironment.getApplication(), "com.minevel.internal.push.PushServiceManager")) + " sdkctx " + MinevelSdk.Companion.getInstance().getAppContext() + " app " + RuntimeEnvironment.getApplication());
        FcmPushReceiver receiver = Robolectric.buildService(FcmPushReceiver.class).create().get();
        receiver.onMessageReceived(push("{\"source\":\"QG\",\"notificationId\":501,\"type\":\"basic\",\"title\":\"Latte\",\"message\":\"2 for 1\",\"deepLink\":\"lovecoffee://offers\"}"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("WORK " + QueueingJobScheduler.work + " bc " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents() + " receivers " + shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size() + " t " + (System.currentTimeMillis() - t0));
        runJobs();
        Context ctx = MinevelSdk.Companion.getInstance().getAppContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        System.out.println("SHOWN " + shown);
        assertEquals(1, shown.size());
    }
}
