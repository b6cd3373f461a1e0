package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's notification channels and notifications, as the push code sees them. Channels whose
 * id starts with "AIQUA_" are made by the SDK for one notification and removed again when that
 * notification is clicked or dismissed; other channels ("tm", "oau", "po", "pho") are the app's.
 */
public final class ChannelRegistry {
    public static final String SDK_CHANNEL_PREFIX = "AIQUA_";

    private static ChannelRegistry instance;

    private final Context context;
    private final NotificationManager manager;

    private ChannelRegistry(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized ChannelRegistry getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new ChannelRegistry(appContext != null ? appContext : context);
        }
        return instance;
    }

    /** Every channel of the app; empty before Android 8, which has no channels. */
    public Collection<NotificationChannel> getNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null) {
            return Collections.emptyList();
        }
        return manager.getNotificationChannels();
    }

    /** The channels the user has not blocked, by id. */
    public Map<String, NotificationChannel> getChannelMap() {
        Map<String, NotificationChannel> map = new HashMap<>();
        for (NotificationChannel channel : getNotificationChannels()) {
            if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                map.put(channel.getId(), channel);
            }
        }
        return map;
    }

    /** Creates (or keeps) the SDK channel with this id; heads-up channels pop up on screen. */
    public String createChannel(String channelId, String name, boolean headsUp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(channelId) == null) {
            int importance = headsUp ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            manager.createNotificationChannel(new NotificationChannel(channelId, name, importance));
        }
        return channelId;
    }

    /** Removes an SDK channel; null and the app's own channels are left alone. */
    public void removeChannel(String channelId) {
        if (channelId == null || !channelId.startsWith(SDK_CHANNEL_PREFIX)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null) {
            return;
        }
        manager.deleteNotificationChannel(channelId);
    }

    public void notify(int notificationId, Notification notification) {
        if (manager != null) {
            manager.notify(notificationId, notification);
        }
    }

    public void cancel(int notificationId) {
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
