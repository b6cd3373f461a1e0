package app.coordinator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Device-level data: the device id, the launcher badge and the refresh of the device details the
 * SDK reports.
 */
public final class DeviceData {
    private DeviceData() {
    }

    /**
     * Sends the device details again (SdkHelper.buildUserDetails through the notification job)
     * and records when they were requested, as the config fetch does.
     */
    public static void refresh(Context context) {
        SdkHelper.requestUserDetails(context);
        SdkHelper.setLongPreference("lastGetUserDetailsTime", SdkHelper.currentTimeSeconds(), context);
    }

    /** The device's Android id, "" when the system has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Shows count on the app's launcher icon, through the badge broadcast launchers that support
     * badges listen to. Launchers without badge support ignore it.
     */
    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
