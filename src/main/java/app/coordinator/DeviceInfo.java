/*
 * Static readers of device, app, network and storage facts; each queries a platform service or
 * system value when called and keeps no state between calls. Most wrap their result in a small
 * JSONObject. getAdvInfo, getAppInfo and getStorageInfo catch any Throwable, log a warning and
 * return null. getDeviceInfo and getScreenSize return null only on a JSONException, and
 * getLocation lets a JSONException propagate. getNetworkType and getStandbyBucket turn platform
 * constants into the fixed names the reports use.
 */
package app.coordinator;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.location.LocationSource;
import app.log.Logger;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;

import minevel.MinevelSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device facts the SDK reports in its user details. Each getter gives null when its fact
 * cannot be read, so the caller leaves it out.
 */
public final class DeviceInfo {
    /**
     * A private constructor allows no instances; everything is reached statically.
     */
    private DeviceInfo() {
    }

    /**
     * The advertising id ("aid") and whether the user limits ad tracking ("lat"). Blocks, so it
     * must not run on the main thread.
     */
    public static JSONObject getAdvInfo(Context context) {
        try {
            // Catching Throwable also covers errors such as NoClassDefFoundError when the
            // advertising id library is absent at run time.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            JSONObject json = new JSONObject();
            json.put("aid", info.getId());
            // true means the user asked to limit ad tracking.
            json.put("lat", info.isLimitAdTrackingEnabled());
            return json;
        } catch (Throwable t) {
            Logger.warn(t, "get advertising info failed");
            return null;
        }
    }

    public static JSONObject getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("make", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("os", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("apiLevel", Build.VERSION.SDK_INT);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static JSONObject getAppInfo(Context context) {
        try {
            // NameNotFoundException or any other failure falls through to the catch and gives
            // null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject json = new JSONObject();
            json.put("packageName", info.packageName);
            json.put("versionName", info.versionName);
            // From API 28, getLongVersionCode combines the major and minor version codes. Major 1
            // with versionCode 5 gives 4294967301, while older systems give the int versionCode
            // alone.
            json.put("versionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
            return json;
        } catch (Throwable t) {
            Logger.warn(t, "get app info failed");
            return null;
        }
    }

    /** Total and free bytes of the app data storage. */
    public static JSONObject getStorageInfo() {
        try {
            // The data partition is where the app's private files live. getAvailableBytes counts
            // only the space apps may still use.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            JSONObject json = new JSONObject();
            json.put("total", stat.getTotalBytes());
            json.put("free", stat.getAvailableBytes());
            return json;
        } catch (Throwable t) {
            Logger.warn(t, "get storage info failed");
            return null;
        }
    }

    public static String getTimeZone() {
        // The zone id as a string, for example "Europe/Paris".
        return TimeZone.getDefault().getID();
    }

    /**
     * "WIFI", "2G", "3G", "4G" (5G counts as 4G, the fastest class push delivery knows) or
     * "UNKNOWN" for the active network; null without one.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network, capabilities stay null and the method returns
        // null.
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return null;
        }
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
        // "WIFI".
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        // Networks with neither transport, such as Ethernet, are reported as "UNKNOWN".
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "UNKNOWN";
        }
        int type;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager maps to NETWORK_TYPE_UNKNOWN, which the switch turns into
            // "UNKNOWN".
            type = telephony == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : telephony.getDataNetworkType();
        } catch (SecurityException e) {
            // Reading the cellular type needs READ_PHONE_STATE from Android 11 on.
            return "UNKNOWN";
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, cellular service carried over Wi-Fi, falls into the same class as LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            // NETWORK_TYPE_UNKNOWN and any type not listed above end here.
            default:
                return "UNKNOWN";
        }
    }

    public static JSONObject getScreenSize(Context context) {
        try {
            // Width and height are pixels in the current orientation. density is the scale factor,
            // 2.0 at 320 dpi.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JSONObject json = new JSONObject();
            json.put("width", metrics.widthPixels);
            json.put("height", metrics.heightPixels);
            json.put("density", metrics.density);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The last known location, only when enabled and one is known. */
    public static JSONObject getLocation(LocationSource source, boolean enabled) throws JSONException {
        // When disabled, the source is never queried.
        if (!enabled) {
            return null;
        }
        Location location = source.getLastLocation();
        if (location == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("lat", location.getLatitude());
        json.put("lng", location.getLongitude());
        // Accuracy is in metres and time is milliseconds since the epoch, both as Location reports
        // them.
        json.put("accuracy", location.getAccuracy());
        json.put("time", location.getTime());
        return json;
    }

    /** The SDK type the app runs (a wrapper SDK's type once one has set it). */
    public static String getSubType() {
        return MinevelSdk.Companion.getSdkType();
    }

    public static String getSubVersion() {
        return MinevelSdk.Companion.getSdkVersion();
    }

    /** The app's standby bucket name, "" before Android 9. */
    public static String getStandbyBucket(Context context) {
        // Standby buckets exist only from API 28.
        if (Build.VERSION.SDK_INT < 28) {
            return "";
        }
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return "";
        }
        int bucket = manager.getAppStandbyBucket();
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                return "ACTIVE";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                return "WORKING_SET";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                return "FREQUENT";
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                return "RARE";
            // The platform returns RESTRICTED only on API 30 and later.
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                return "RESTRICTED";
            default:
                // A bucket value without a name here is reported as its decimal number.
                return String.valueOf(bucket);
        }
    }
}
