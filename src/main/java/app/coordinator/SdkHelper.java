/*
 * Holds static helpers that the SDK's other classes call: reading and writing one preferences
 * store, creating and keeping a random user id, deciding whether a notification is expired or
 * blacked out, turning JSON into Bundles, hashing, downloading with retries and collecting device
 * details. Every preference helper goes through getSdkPreferences, so the user id, push state and
 * notification records share one store. Push state is derived by checkChannelsEnabled and written
 * by updatePushEnabledState. The activity callbacks installed by registerCallbacksAsync compare
 * that state again on each resume and rewrite it when it has changed.
 */
package app.coordinator;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.location.LocationSource;
import app.log.Dispatcher;
import app.log.Logger;
import app.notification.BlackoutSchemaException;
import app.notification.BlackoutStatus;
import app.notification.BlackoutWindow;
import app.notification.ChannelRegistry;
import app.prefs.SecurePrefs;
import app.prefs.PreferenceStore;

import com.minevel.aiqua.sdk.NotificationJobIntentService;
import com.minevel.internal.push.PushServiceManager;
import com.syleza.sdk.DataTrackingConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SdkHelper {

    /**
     * Holds the activity callbacks once they are registered; registerCallbacksAsync checks this
     * for null so registration happens at most once while the field stays set.
     */
    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks;


    /**
     * The time argument is in milliseconds, unlike checkBlackout. Example: expiration_time 1000
     * with currentTimeMillis 1_001_500 gives 1001 seconds, which is past the limit and yields
     * BLOCK; at exactly 1_000_000 the result is still ALLOW.
     */
    public static BlackoutStatus getExpirationState(JSONObject notification, long currentTimeMillis) {
        // isNull is true both for a missing key and for an explicit JSON null, so either means
        // that no expiry was set.
        if (notification.isNull("expiration_time")) {
            return BlackoutStatus.UNSPECIFIED;
        }

        // A non-numeric value reads as 0 and so lands in INVALID, as zero or negative seconds do.
        long expirationSeconds = notification.optLong("expiration_time", 0L);
        if (expirationSeconds <= 0L) {
            return BlackoutStatus.INVALID;
        }

        long nowSeconds = currentTimeMillis / 1000L;
        if (nowSeconds > expirationSeconds) {
            return BlackoutStatus.BLOCK;
        }

        return BlackoutStatus.ALLOW;
    }

    public static Application.ActivityLifecycleCallbacks buildLifecycleCallbacks(Context context) {
        return newLifecycleCallbacks(context);
    }

    public static Application.ActivityLifecycleCallbacks newLifecycleCallbacks(final Context context) {
        return new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityResumed(Activity activity) {
                // Compares the live channel state with the value saved last time (true if it was
                // never saved) and rewrites it only when they differ, so changes made while the
                // app was away are picked up on return.
                if (SdkHelper.isPushEnabled(activity) != SdkHelper.getBooleanPreference(context,
                        "aiq_push_enabled", true)) {
                    SdkHelper.refreshPushState(context);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        };
    }

    /**
     * Bounded to ten waiting tasks.
     */
    public static final BlockingQueue workQueue = new LinkedBlockingQueue(10);

    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger counter = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 upward, one number per created thread, using the counter
            // shared by this factory.
            return new Thread(r, "SyleZaSDK #" + counter.incrementAndGet());
        }
    };

    /**
     * Persists only the id's creation time; createUserId stores the returned id itself.
     */
    public static long generateUserIdAndSave(Context context) {
        long userId = generateRandomLong();
        new PreferenceStore(context).setUserIdCreateTime(System.currentTimeMillis());
        return userId;
    }

    public static long getOrCreateUserId(Context context) {
        // Locks the class monitor, the same lock the static synchronized createUserId uses, so two
        // callers cannot both see the missing id and each create one.
        synchronized (SdkHelper.class) {
            // Without a context no store can be read, and 0 is returned.
            if (context == null)
                return 0;
            SharedPreferences prefs = getSdkPreferences(context);
            // -1 marks absence; generateRandomLong never returns a negative number, so it cannot
            // clash with a real id.
            long userId = prefs.getLong("QG_USER_ID", -1);
            if (userId == -1) {
                userId = createUserId(context);
            }
            return userId;
        }
    }

    public static synchronized long createUserId(Context context) {
        // Stores the creation time first, then the id under QG_USER_ID, which getOrCreateUserId
        // reads back.
        long userId = generateUserIdAndSave(context);
        setLongPreference("QG_USER_ID", userId, context);
        Logger.debug("Minevel Id is Generated: %s", userId);
        return userId;
    }

    public static String generateSecretHash(String hashedValue) {
        return sha256(hashedValue + "HASH_SALT_PLACEHOLDER");
    }

    public static String getSdkVersion() {
        return "8.6.0";
    }

    /**
     * Example: isOneOf("b", "a", "b") is true. A null input or an empty match list gives false,
     * and comparison is exact and case-sensitive.
     */
    public static boolean isOneOf(String input, String... matches) {
        Logger.debug("oneOf - %s", input);
        if (input == null) {
            return false;
        }
        for (String match : matches) {
            if (input.equals(match)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNonEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * "tm" and "oau" pass through unchanged, and "po" becomes "pho" when headsUp is true. Any
     * other value, including a missing key read as "", gives null.
     */
    public static String resolveChannelId(JSONObject json) {
        boolean headsUp = json.optBoolean("headsUp", false);
        String channelId = json.optString("channelId", "");
        if ("tm".equals(channelId) || "oau".equals(channelId)) {
            return channelId;
        } else if ("po".equals(channelId)) {
            if (headsUp) {
                return "pho";
            } else {
                return "po";
            }
        } else {
            return null;
        }
    }

    public static void saveLastNotification(Context context, long id) {
        saveNotificationRecord(context, "lastNotification", id);
    }

    public static void saveLastClickNotification(Context context, long id) {
        saveNotificationRecord(context, "lastClickNotification", id);
    }

    public static void saveNotificationRecord(Context context, String key, long id) {
        // Stored as a JSON string holding the id and the time in whole seconds from
        // currentTimeSeconds; a JSONException skips the write and is only logged.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("time", currentTimeSeconds());
            setStringPreference(key, jsonObject.toString(), context);
        } catch (JSONException e) {
            Logger.error(e, "JSONException in setting notification and time");
        }
    }

    public static long currentTimeSeconds() {
        // Integer division drops the milliseconds, e.g. 1_999 ms becomes 1.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The time argument is in seconds here. A missing blackout object gives UNSPECIFIED, and a
     * window that fails to parse gives INVALID rather than an exception.
     */
    public static BlackoutStatus checkBlackout(JSONObject notification, long currentTimeSeconds) {
        try {
            JSONObject blackout = notification.optJSONObject("blackout");
            if (blackout == null) {
                return BlackoutStatus.UNSPECIFIED;
            }
            BlackoutWindow window = BlackoutWindow.parse(blackout);
            if (window.isBlackedOut(currentTimeSeconds)) {
                return BlackoutStatus.BLOCK;
            }
            return BlackoutStatus.ALLOW;
        } catch (BlackoutSchemaException e) {
            Logger.error(e, "Invalid blackout window schema");
            return BlackoutStatus.INVALID;
        }
    }


    public static boolean isPushEnabled(Context context) {
        return SdkHelper.checkChannelsEnabled(context);
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        try {
            // A value stored under this key with another type makes getInt throw
            // ClassCastException; the key is then overwritten with the default so later reads
            // succeed.
            return getSdkPreferences(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            setIntPreference(key, defaultValue, context);
            return defaultValue;
        }
    }

    public static void setIntPreference(String key, int value, Context context){
        SharedPreferences prefs = getSdkPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously and reports failure only through its return value. Here a
        // failure is just logged, so callers never learn of it; the other setters behave the same.
        if (!editor.commit()) {
            Logger.warn("setPreference fail");
        }
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        try {
            return getSdkPreferences(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            setLongPreference(key, defaultValue, context);
            return defaultValue;
        }
    }

    public static void setLongPreference(String key, long value, Context context) {
        SharedPreferences prefs = getSdkPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        if (!editor.commit()) {
            Logger.warn("setPreference fail");
        }
    }

    public static String getStringPreference(Context context, String key) {
        SharedPreferences prefs = getSdkPreferences(context);
        // Returns an empty string, not null, when the key is absent.
        return prefs.getString(key, "");
    }

    public static String getStringPreferenceOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getSdkPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static void setStringPreference(String key, String value, Context context) {
        SharedPreferences prefs = getSdkPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);

        if (!editor.commit()) {
            Logger.warn("setPreference fail");
        }
    }

    public static void setBooleanPreference(String key, boolean value, Context context) {
        SharedPreferences prefs = getSdkPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);

        if (!editor.commit()) {
            Logger.warn("setPreference fail");
        }
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getSdkPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static boolean isJsonPrimitive(Object value) {
        // Both null and JSONObject.NULL count as primitives; JSONObject, arrays and every other
        // object do not.
        return (value instanceof Number)
                || (value instanceof String)
                || (value instanceof Boolean)
                || value == null
                || value == JSONObject.NULL;
    }

    /**
     * JSON nulls are dropped here; a nested object or array reaches toBundle and makes it throw
     * IllegalArgumentException.
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);

            if (value != JSONObject.NULL) map.put(key, value);
        }
        return toBundle(map);
    }

    public static Bundle toBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if(map != null) {
            for (String key : map.keySet()) {
                Object value = map.get(key);
                if (value == null || value == JSONObject.NULL) {
                    continue;
                }
                // Only Boolean, Integer, Long, Double and String are copied; any other value type
                // aborts the whole conversion rather than being skipped.
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else {
                    throw new IllegalArgumentException("Unsupported type: " + value.getClass());
                }
            }
        }

        return bundle;
    }

    public static void openDeepLink(Context context, String url, Bundle extras) {
        // url must be non-null; an empty one starts nothing.
        if (url.isEmpty()) {
            return;
        }
        Logger.debug("Starting activity by deep link: %s", url);

        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context, such as the
        // application context.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (extras != null) {
            intent.putExtras(extras);
        }
        // A failed start, for example when no app handles the link, is logged and not thrown.
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            Logger.errorFormat(t, "Start activity by deep link failed: %s", url);
        }
    }

    /**
     * Makes at most three attempts. A 200 response is read fully and ends the loop; any other
     * status sleeps for a random back-off before the next try; an exception counts as a try with
     * no sleep. Returns an empty array when no attempt succeeded or the thread was interrupted.
     */
    public static byte[] downloadWithRetry(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        Random random = new SecureRandom();
        double delaySeconds = 0.5;
        final double factor = 1.5;
        final int maxRetryCount = 3;
        int tryCount = 0;

        while (tryCount < maxRetryCount) {
            try {
                // A disconnected connection cannot be sent again, so each attempt opens its own.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int i; (i = in.read(buffer)) != -1; ) {
                        bos.write(buffer, 0, i);
                    }
                    break;
                } else {
                    // randomized back-off between half and one and a half times the current delay
                    double minSleep = delaySeconds * 0.5;
                    // Worked numbers: the first wait is 0.25–0.75 s, the second 0.375–1.125 s and
                    // the third 0.5625–1.6875 s, as delaySeconds grows by 1.5 each time.
                    delaySeconds *= factor;
                    double maxSleep = delaySeconds;
                    long randomBackOffTimeInMillis = (long) ((minSleep + (maxSleep - minSleep) * random.nextDouble()) * 1000D);
                    Logger.debug("randomBackOffTimeInMillis: %d, %d", randomBackOffTimeInMillis, tryCount);
                    Thread.sleep(randomBackOffTimeInMillis);
                    tryCount++;
                }
            } catch (InterruptedException e) {
                Logger.error(e, "Thread interrupted");
                // Restores the interrupt flag so the caller can still see the interruption after
                // the loop ends.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Logger.error(e, "Exception in downloading");
                // Bytes of a read cut short are no download.
                bos = null;
                tryCount++;
            } finally {
                // Runs after every attempt, including the successful one that breaks out of the
                // loop.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                closeQuietly(in);
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works on it
                // afterwards.
                if (bos != null) {
                    closeQuietly(bos);
                }
            }
        }
        if (bos == null) {
            return new ByteArrayOutputStream().toByteArray();
        }
        return bos.toByteArray();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return SecurePrefs.getEncryptedPrefs(context, name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSdkPreferences(Context context) {
        // The store name comes from Dispatcher.MainThread.mainPreferencesName, so every helper
        // here reads and writes that same file.
        return SecurePrefs.getEncryptedPrefs(context, Dispatcher.MainThread.mainPreferencesName(context), Context.MODE_PRIVATE);
    }

    public static String sha1(String text) {
        // getBytes uses the platform default charset, as sha256 does too.
        return digest("SHA-1", text.getBytes());
    }

    public static String sha256(String raw) {
        return digest("SHA-256", raw.getBytes());
    }

    /**
     * Returns null when the platform lacks the algorithm, so sha1 and sha256 can also return null.
     */
    public static String digest(String alg, byte[] data) {
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
        return digestToHex(hash, data);
    }

    public static String digestToHex(MessageDigest hash, byte[] data) {
        hash.update(data);
        byte[] bytes = hash.digest();

        StringBuilder stringBuilder = new StringBuilder();
        for (final byte b : bytes) {
            // The mask after the shift keeps the sign bits of negative bytes out, so each byte
            // gives exactly two lowercase hex digits: -1 (0xFF) gives "ff" and 10 gives "0a".
            stringBuilder.append(Integer.toHexString(b >> 4 & 0xF));
            stringBuilder.append(Integer.toHexString(b & 0xF));
        }

        return stringBuilder.toString();
    }

    public static long generateRandomLong() {
        Random random;

        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ignored) {
            // Falls back to the default SecureRandom when the SHA1PRNG algorithm is unavailable.
            random = new SecureRandom();
        }

        long value = random.nextLong();

        // shift negative values up by one so that Math.abs cannot overflow on Long.MIN_VALUE
        if (Long.MIN_VALUE < value && value < 0 || value == Long.MIN_VALUE) {
            value++;
        }

        return Math.abs(value);
    }

    public static JSONObject buildUserDetails(Context context) {
        JSONObject userDetails = new JSONObject();
        JSONObject deviceInfo;
        String lang;
        String timeZone;
        String networkType;
        JSONObject screenSize;
        JSONObject locationObj;
        String standbyBucket;
        DataTrackingConfig trackingConfig = SdkCoordinator.getInstance(context).getUserDetails();
        // Each section is added only when its source returned a value. A JSONException stops the
        // remaining sections but still returns what was gathered so far.
        try {
            userDetails.put("sdkVersion", SdkHelper.getSdkVersion());
            if (trackingConfig.isAdvInfoEnabled()) {
                JSONObject advInfo = DeviceInfo.getAdvInfo(context);
                if (advInfo != null) {
                    userDetails.put("advInfo", advInfo);
                    // The aid value from advInfo is also kept in the SDK preferences.
                    SdkHelper.setStringPreference("aid", advInfo.optString("aid"), context);
                }
            }
            deviceInfo = DeviceInfo.getDeviceInfo(context);
            if (deviceInfo != null) {
                userDetails.put("deviceInfo", deviceInfo);
            }
            lang = DeviceInfo.getLanguage();
            if (lang != null) {
                userDetails.put("lang", lang);
            }
            JSONObject appInfo = DeviceInfo.getAppInfo(context);
            if (appInfo != null) {
                userDetails.put("appInfo", appInfo);
            }
            JSONObject storageInfo = DeviceInfo.getStorageInfo();
            if (storageInfo != null) {
                userDetails.put("storage", storageInfo);
            }
            timeZone = DeviceInfo.getTimeZone();
            if (timeZone != null) {
                userDetails.put("tz", timeZone);
            }
            networkType = DeviceInfo.getNetworkType(context);
            if (networkType != null) {
                // Wi-Fi is sent as a boolean flag; every other type goes under networkType.
                if ("WIFI".equals(networkType)) {
                    userDetails.put("wifi", true);
                } else {
                    userDetails.put("networkType", networkType);
                }
            }
            screenSize = DeviceInfo.getScreenSize(context);
            if(screenSize != null) {
                userDetails.put("screenSize", screenSize);
            }
            boolean locationEnabled = trackingConfig.isLocationEnabled();
            LocationSource locationSource = new LocationSource(context);
            locationObj = DeviceInfo.getLocation(locationSource, locationEnabled);
            // Put without a check; org.json removes the key when the value is null.
            userDetails.put("locn", locationObj);
            String subType = DeviceInfo.getSubType();
            if (!TextUtils.isEmpty(subType)) {
                userDetails.put("aiq_sdk_sub_type", subType);
            }
            String subVersion = DeviceInfo.getSubVersion();
            if (!TextUtils.isEmpty(subVersion)) {
                userDetails.put("aiq_sdk_sub_version", subVersion);
            }
            standbyBucket = DeviceInfo.getStandbyBucket(context);
            // getStandbyBucket must not return null here, since isEmpty is called on its result
            // directly.
            if(!standbyBucket.isEmpty()){
                userDetails.put("app_standby_bucket", standbyBucket);
            }
            long userIdBeforeRecovery = SdkHelper.getSdkPreferences(context).getLong("userId_before_recovery", -1);
            // -1 means no value was stored under userId_before_recovery.
            if(userIdBeforeRecovery != -1){
                userDetails.put("userId_before_recovery", userIdBeforeRecovery);
            }

        } catch (JSONException e) {
            Logger.error(e, "exception in fetching user details");
        }
        return userDetails;
    }

    public static List<NotificationChannel> filterPushChannels(Collection<NotificationChannel> list) {
        List<NotificationChannel> filteredList = new ArrayList<>();
        for (NotificationChannel channel : list) {
            String id = channel.getId();
            // Keeps channels whose id starts with AIQUA_ or is exactly po or pho, in input order.
            if (id.startsWith("AIQUA_") || id.equals("po") || id.equals("pho")) {
                filteredList.add(channel);
            }
        }
        return filteredList;
    }

    public static boolean checkChannelsEnabled(Context context) {
        ChannelRegistry channelRegistry = ChannelRegistry.getInstance(context);
        List<NotificationChannel> filteredChannelList = filterPushChannels(channelRegistry.getNotificationChannels());
        List<NotificationChannel> filteredChannelMap = filterPushChannels(channelRegistry.getChannelMap().values());

        // Push counts as enabled when the registry's channel list and its channel map hold the
        // same number of SDK channels; only the counts are compared, not the ids.
        return filteredChannelList.size() == filteredChannelMap.size();
    }

    public static JSONObject buildErrorJson(Context context, Throwable th){
        try {
            JSONObject json = new JSONObject();
            // A null message leaves the key out, because org.json removes a key put with null; any
            // exception while building returns null instead of an object.
            json.put("msg", th.getMessage());
            Throwable cause = th.getCause();
            if(cause != null) {
                json.put("cause", cause.getMessage());
            }
            // Without a context networkType is omitted; with one, an unknown type is reported as
            // "none".
            if(context != null) {
                String networkType = DeviceInfo.getNetworkType(context);
                if (networkType == null) {
                    json.put("networkType", "none");
                }
                else {
                    json.put("networkType", networkType);
                }
            }
            return json;
        }
        catch (Exception ignored){}
        return null;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            // Accepts null; a failure to close is logged and swallowed.
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            Logger.error(e, "close failed");
        }
    }

    public static void registerCallbacksAsync(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // doInBackground runs off the main thread and swallows every failure, so
                // onPostExecute still registers the callbacks.
                try {
                    PushServiceManager.logDeviceTokens(context);
                    SdkHelper.refreshPushState(context);
                } catch (Throwable e) {
                    Logger.error(e, "Error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread and registers only when nothing was stored
                // yet, so repeated calls do not add duplicate callbacks.
                if (SdkHelper.getLifecycleCallbacks() == null) {
                    // context.getApplicationContext() must be an Application, as the cast
                    // requires.
                    SdkHelper.setLifecycleCallbacks(SdkHelper.buildLifecycleCallbacks(context));
                    ((Application) context.getApplicationContext())
                            .registerActivityLifecycleCallbacks(SdkHelper.getLifecycleCallbacks());
                }
            }
        };
        task.execute();
    }

    public static String getWebViewVersion(Context context) {
        String webViewVersion = null;
        try {
            PackageInfo webViewPackageInfo = WebView.getCurrentWebViewPackage();
            if (webViewPackageInfo != null) {
                webViewVersion = webViewPackageInfo.versionName;
            } else {
                String defaultUserAgentString = WebSettings.getDefaultUserAgent(context);
                if (defaultUserAgentString != null) {
                    try {
                        //parse the version name from the default user agent string
                        Pattern pattern = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)");
                        Matcher matcher = pattern.matcher(defaultUserAgentString);
                        if (matcher.find()) {
                            // groupCount is 1 for this pattern, so this reads the captured version
                            // digits.
                            webViewVersion = matcher.group(matcher.groupCount());
                        }
                    } catch (Throwable e) {
                        Logger.error(e, "parse user agent failed: %s", defaultUserAgentString);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(e, "failed to get WebView version");
        }
        return webViewVersion != null ? webViewVersion : "";
    }

    public static float getScreenAspectRatio(Context context) {
        Resources resources = context.getResources();
        // Float division of height by width, e.g. 2400 by 1080 gives about 2.22; a zero width
        // yields infinity or NaN rather than an exception.
        return (float) resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().widthPixels;
    }

    public static boolean hasChannel(final Context context, final String channelId) {
        return ChannelRegistry.getInstance(context).getChannelMap().containsKey(channelId);
    }

    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public static Application.ActivityLifecycleCallbacks setLifecycleCallbacks(Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        SdkHelper.lifecycleCallbacks = lifecycleCallbacks;
        // Returns its argument so a caller can use the stored value directly.
        return lifecycleCallbacks;
    }

    public static void requestUserDetails(Context context){
        // Hands the work to NotificationJobIntentService under the action get_user_details instead
        // of doing it on the calling thread.
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("get_user_details");
        NotificationJobIntentService.enqueueIntent(context, intent);
    }

    public static void refreshPushState(Context context) {
        updatePushEnabledState(context);
    }

    public static void updatePushEnabledState(Context context) {
        // Writes the same flag to SdkCoordinator and to the preference read by the resume
        // callback, so both agree after a refresh.
        boolean enabled = checkChannelsEnabled(context);
        SdkCoordinator.getInstance(context).saveValue("aiq_push_enabled", enabled);
        setBooleanPreference("aiq_push_enabled", enabled, context);
    }

    public static void clearPreferences(Context context){
        SharedPreferences prefs = getSdkPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key, QG_USER_ID included, so the next getOrCreateUserId creates a new id.
        editor.clear();
        if (!editor.commit()) {
            Logger.warn("clearPreference fail");
        }
    }
}
