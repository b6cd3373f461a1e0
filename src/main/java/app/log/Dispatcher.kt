/*
 * Gives the SDK one shared place to run work on the main thread or on a single background thread,
 * plus conversion helpers for dp and px, Base64 text, quote escaping, Bundle to and from JSON, and
 * bytes to hex. All main-thread work goes through one Handler bound to the main Looper, so post,
 * postDelayed, runOnMainThread and cancel act on the same queue. Background work goes to one
 * single-thread executor made with the companion. The app-info helpers work as a pair:
 * getApplicationInfo supplies the ApplicationInfo that getMetaData falls back to when the
 * configure map lacks a key.
 */
package app.log

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Main-thread and background scheduling, plus the small text, bundle and app-info helpers of the
 * SDK. Everything lives on the companion, MainThread; Java reaches it as Dispatcher.MainThread
 * or Dispatcher.mainThread.
 */
class Dispatcher {
    /** Runs posted work on its thread. */
    interface Scheduler {
        /**
         * Queues the runnable; in MainThread it always goes to the end of the main queue, even
         * when called from the main thread.
         */
        fun post(runnable: Runnable)

        /**
         * Removes queued copies of this runnable that have not run yet; matching is by instance,
         * so the same object given to post must be passed.
         */
        fun cancel(runnable: Runnable)
    }

    companion object MainThread : Scheduler {
        @JvmField
        val mainThread: MainThread = this

        /**
         * post, postDelayed, runOnMainThread and cancel all share this handler, which is what lets
         * cancel remove work queued by the others.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
        /** One background thread, so background work runs in the order it was handed over. */
        private val background: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Read from the system resources on first use; the lock makes a first call from two
         * threads compute it only once.
         */
        private val displayMetricDensity by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Resources.getSystem().displayMetrics.density
        }

        private val PREFS_STORE = "com.syleza.sdk.settings"

        /**
         * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5, which rounds up to 28.
         */
        fun dpToPx(dp: Int): Int = (dp * displayMetricDensity).roundToInt()

        /**
         * Not an exact inverse of dpToPx: at density 2.75, 28 px is 10.18 and gives 10, while 29
         * px is 10.55 and gives 11.
         */
        fun pxToDp(px: Int): Int = (px / displayMetricDensity).roundToInt()

        /** Name of the SDK's own preferences file. */
        @JvmStatic
        fun mainPreferencesName(context: Context): String {
            // No separator is added, so package com.example.app gives
            // "com.syleza.sdk.settingscom.example.app".
            return PREFS_STORE + context.packageName
        }

        /**
         * Encodes the text's UTF-8 bytes with no line breaks; on any error it logs and returns the
         * input unchanged.
         */
        fun encode(str: String): String {
            return try {
                val bytes = str.toByteArray()
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Throwable) {
                Logger.writer.debugError(e, "encode to base64 failed: %s", str)
                str
            }
        }

        /**
         * Malformed Base64 makes decode throw, which is logged, and the input itself is returned;
         * decoded bytes are read as UTF-8.
         */
        fun decodeBase64(str: String): String {
            return try {
                val bytes = Base64.decode(str, Base64.NO_WRAP)
                String(bytes)
            } catch (e: Throwable) {
                Logger.writer.debugError(e, "decode base64 failed: %s", str)
                str
            }
        }

        /**
         * Backslash-escapes backslash, newline, single quote and double quote one character at a
         * time, so input a'b yields a\'b; every other character, tab and carriage return included,
         * passes through unchanged.
         */
        fun escape(str: String): String {
            val result = StringBuilder()
            for (c in str.toCharArray()) {
                if (c == '\\') {
                    result.append("\\\\")
                } else if (c == '\n') {
                    result.append("\\n")
                } else if (c == '\'') {
                    result.append("\\\'")
                } else if (c == '"') {
                    result.append("\\\"")
                } else {
                    result.append(c)
                }
            }
            return result.toString()
        }

        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            // Already on the main thread the work runs at once, before this returns; from any
            // other thread it is queued and runs later.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run()
            } else {
                mainHandler.post(runnable)
            }
        }

        @JvmStatic
        fun postDelayed(delay: Long, runnable: Runnable?) {
            // The delay is in milliseconds, counted from this call.
            mainHandler.postDelayed(runnable!!, delay)
        }

        override fun cancel(runnable: Runnable) {
            mainHandler.removeCallbacks(runnable)
        }

        override fun post(runnable: Runnable) {
            mainHandler.post(runnable)
        }

        /** Runs the work on the SDK's background thread, after the work handed over before it. */
        @JvmStatic
        fun runInBackground(runnable: Runnable) {
            background.execute(runnable)
        }

        /** Name of the current process, or null when it cannot be found. */
        @JvmStatic
        fun getProcessName(context: Context): String? {
            // From API 28 the platform gives the name directly; older versions search the running
            // processes for this pid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val pid = Process.myPid()
            // Null when the service is missing, the process list is null, or no entry has this
            // pid.
            return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }

        /** The app's info with its manifest meta-data, or null when the package is not found. */
        @JvmStatic
        fun getApplicationInfo(context: Context): ApplicationInfo? {
            return try {
                // GET_META_DATA fills metaData, which getMetaData reads.
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.writer.debugError(e, "get application info failed: %s", context.packageName)
                null
            }
        }

        /**
         * A setting by key: the configure map's value when it has the key, else the manifest
         * meta-data's value as text, else null.
         */
        @JvmStatic
        fun getMetaData(key: String, configMap: Map<String, String>?, appInfo: ApplicationInfo?): String? {
            if (configMap != null && configMap.containsKey(key)) {
                return configMap[key]
            }
            // Any meta-data type is turned to text, so an integer 5 in the manifest yields "5".
            return appInfo?.metaData?.get(key)?.toString()
        }

        @JvmStatic
        fun bundleToString(bundle: Bundle?): String? {
            if (bundle == null) {
                return null
            }
            // Touches every value; the built text is not used
            for (key in bundle.keySet()) {
                val builder = StringBuilder().append("key=")
                val value: Any? = try {
                    // A value that fails to read is replaced by INVALID instead of ending the
                    // loop.
                    bundle[key]
                } catch (e: Throwable) {
                    "INVALID"
                }
                builder.append(value)
            }
            return bundle.toString()
        }

        @JvmStatic
        fun bundleToJson(bundle: Bundle?): JSONObject? {
            if (bundle == null) {
                return null
            }
            val json = JSONObject()
            for (key in bundle.keySet()) {
                try {
                    val value = bundle[key]
                    if (value is Bundle) {
                        // Nested bundles become nested JSON objects through recursion.
                        json.put(key, bundleToJson(value))
                    } else {
                        // wrap turns arrays and collections into JSON arrays; a value wrap cannot
                        // convert comes back null, and putting null removes the key, so such
                        // values are left out.
                        json.put(key, JSONObject.wrap(value))
                    }
                } catch (e: JSONException) {
                    // A failing key is logged and skipped; the remaining keys are still copied.
                    Logger.e(e)
                }
            }
            return json
        }

        @JvmStatic
        fun jsonToBundle(jsonObject: JSONObject): Bundle {
            val bundle = Bundle()
            jsonObject.keys().forEach {
                try {
                    // Values of any type not listed below, such as JSON arrays, match no branch
                    // and are left out of the bundle.
                    val value = jsonObject[it]
                    when (value) {
                        is JSONObject -> bundle.putBundle(it, jsonToBundle(value))
                        is Int -> bundle.putInt(it, value)
                        is Long -> bundle.putLong(it, value)
                        is Float -> bundle.putFloat(it, value)
                        is Double -> bundle.putDouble(it, value)
                        is Boolean -> bundle.putBoolean(it, value)
                        is String -> bundle.putString(it, value)
                        null -> bundle.putString(it, null)
                    }
                } catch (e: JSONException) {
                    Logger.e(e)
                }
            }
            return bundle
        }

        @JvmStatic
        fun convertHexString(bytes: ByteArray): String {
            return StringBuilder().run {
                bytes.forEach {
                    // Each byte becomes two lowercase hex digits, with negative bytes shown as
                    // their unsigned value, so bytes 10 and -1 give 0aff.
                    append("%02x".format(it))
                }
                toString()
            }
        }
    }
}
