// Stand-in for com.onesignal.a4_2, OneSignal's HMS event bridge (OneSignalHmsEventBridge in the OneSignal AAR).
// Small working replacement: a received message's data (OneSignal payload JSON: "title", "alert" = body) is shown
// as an Android notification that opens the app, and a new HMS token is kept in shared preferences where
// getPushToken reads it back.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class a4_2 {
    static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    static final String PREFS = "OneSignal";
    static final String TOKEN_KEY = "hms_push_token";
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffffff));

    private a4_2() {
    }

    /** Shows the message as a notification; a message without title and body, or not JSON, is dropped. */
    public static void a(Context context, RemoteMessage message) {
        String title;
        String body;
        try {
            JSONObject data = new JSONObject(message.getData());
            title = data.optString("title");
            body = data.optString("alert");
        } catch (JSONException | NullPointerException e) {
            Log.w("OneSignal", "HMS message is not a JSON payload: " + message.getData());
            return;
        }
        if (title.isEmpty() && body.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int id = nextId.incrementAndGet();
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }

    /** Keeps the new HMS push token. */
    public static void b(Context context, String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).apply();
    }

    /** The last token given to b, or null. */
    public static String getPushToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN_KEY, null);
    }
}
