/*
 * Builds error report payloads from throwables and either sends them over HTTP or hands them to
 * local storage. A non-fatal error is logged, built at warning level and posted at once on a
 * background coroutine. A fatal error is built at error level on the caller's thread and passed to
 * PreferenceStore.storeError without any network call. The endpoint and access token are read from
 * the stored config on every post and fall back to the constants below when missing. buildTrace
 * and appendTraceChain turn the throwable into frame lists that buildPayload places in the body,
 * next to device, app and session fields.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.os.Build
import app.coordinator.SdkCoordinator
import app.coordinator.SdkHelper
import minevel.MinevelSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.log.Logger
import org.json.JSONArray
import org.json.JSONObject
import app.prefs.PreferenceStore
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object RollbarReporter {
    enum class Severity(val label: String) {
        Critical("critical"),
        Error("error"),
        Warning("warning"),
        Info("info"),
        Debug("debug");
    }

    private const val DEFAULT_ENDPOINT = "https://api.rollbar.com/api/1/item/"
    private const val DEFAULT_ACCESS_TOKEN = "YOUR_ROLLBAR_ACCESS_TOKEN"
    private const val DEFAULT_WARNING_ACCESS_TOKEN = "YOUR_ROLLBAR_WARNING_ACCESS_TOKEN"

    /**
     * Uses the configured endpoint only when it is non-null and non-empty; otherwise
     * DEFAULT_ENDPOINT is returned.
     */
    fun getEndpoint(context: Context): String {
        val config = PreferenceStore(context).getConfig()
        return if (!config?.rollbar?.endpoint.isNullOrEmpty()) config?.rollbar?.endpoint!!.toString() else DEFAULT_ENDPOINT
    }

    /**
     * Only Severity.Warning selects the warning token; null or any other severity gets the general
     * token, and each falls back to its own default when the config value is null or empty.
     */
    fun getAccessToken(context: Context, severity: Severity?): String {
        val config = PreferenceStore(context).getConfig()
        return if (Severity.Warning == severity) {
            if (!config?.rollbar?.warningToken.isNullOrEmpty()) {
                config?.rollbar?.warningToken.toString()
            } else {
                DEFAULT_WARNING_ACCESS_TOKEN
            }
        } else {
            if (!config?.rollbar?.token.isNullOrEmpty()) config?.rollbar?.token.toString() else DEFAULT_ACCESS_TOKEN
        }
    }

    /**
     * Returns at once; the logging, payload building and blocking post all run on
     * Dispatchers.Default, and the Boolean from postItem is ignored.
     */
    fun reportNonFatal(context: Context, error: Throwable) {
        CoroutineScope(Dispatchers.Default).launch {
            Logger.error(error, "non-fatal error")
            val severity = Severity.Warning
            postItem(
                context,
                buildPayload(context, severity, error, null, null),
                severity,
            )
        }
    }

    /**
     * Makes no network call here; the error-level payload is only logged and stored through
     * PreferenceStore.
     */
    fun reportFatal(context: Context, error: Throwable) {
        val payload = buildPayload(context, Severity.Error, error, null, null)
        Logger.debug("onFatalError: %s, %s", error.message, payload)
        PreferenceStore(context).storeError(payload)
    }

    /**
     * A throwable with a cause gives "trace_chain", a throwable without one gives a single "trace"
     * (its suppressed exceptions are not followed), and with no throwable a message body is used,
     * "(EMPTY)" when message is also null; any exception while building returns an empty
     * JSONObject instead of throwing.
     */
    private fun buildPayload(
        context: Context,
        severity: Severity,
        error: Throwable?,
        title: String?,
        message: String?,
    ): JSONObject {
        try {
            val payload = JSONObject()

            val data = JSONObject().put("environment", MinevelSdk.getFlavor())

            val body = JSONObject()
            if (error != null) {
                if (error.cause != null) {
                    body.put("trace_chain", appendTraceChain(error))
                } else {
                    body.put("trace", buildTrace(error))
                }
            } else if (message != null) {
                body.put(
                    "message",
                    JSONObject().put("body", message),
                )
            } else {
                body.put(
                    "message",
                    JSONObject().put("body", "(EMPTY)"),
                )
            }
            // The timestamp is in whole seconds, so 1700000123456 ms becomes 1700000123.
            data.put("body", body)
                .put("level", severity.label)
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("code_version", SdkHelper.getSdkVersion())
                .put("platform", "android")
                .put("language", "java")
                .put(
                    "person",
                    JSONObject()
                        .put("id", SdkHelper.getOrCreateUserId(context)),
                )

            // Session, target SDK and app version come from SessionTracker.instance.
            val custom = JSONObject()
                .put("app_id", SdkCoordinator.getAppId())
                .put("user_id", SdkHelper.getOrCreateUserId(context))
                .put("session_id", SessionTracker.instance.getSessionId())
                .put("sdk_version", SdkHelper.getSdkVersion())
                .put("aiq_sdk_sub_type", MinevelSdk.getSdkType())
                .put("aiq_sdk_sub_version", MinevelSdk.getSdkVersion())
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("os_version", Build.VERSION.SDK_INT.toString())
                .put("target_sdk_version", SessionTracker.instance.getTargetSdkVersion())
                .put("app_version", SessionTracker.instance.getAppVersion())
                .put("identifier", context.packageName)
                .put("build_type", "release")
                .put("build_number", Build.VERSION.RELEASE)

            // The full stack trace text is added only when a throwable was given.
            error?.let {
                custom
                    .put("stack_trace", error.stackTraceToString())
            }

            data.put("custom", custom)

            // "title" is added only when non-null; the callers in this file always pass null.
            if (title != null) {
                data.put("title", title)
            }

            payload.put("data", data)
            return payload
        } catch (e: Throwable) {
            Logger.error(e, "get body failed")
            return JSONObject()
        }
    }

    /**
     * Produces one frame per stack element in stack order; prefix is put in front of the exception
     * class name, so "Caused by" with an IOException gives "Caused by: java.io.IOException".
     */
    fun buildTrace(e: Throwable, prefix: String? = null): JSONObject {
        val trace = JSONObject()
        val frames = JSONArray()
        for (frame in e.stackTrace.toList()) {
            val theFrame = JSONObject()

            // A line number is written only when positive, because the JVM reports unknown or
            // native lines as negative values.
            theFrame.put("filename", frame.fileName).also {
                if (frame.lineNumber > 0) {
                    theFrame.put("lineno", frame.lineNumber)
                }
            }

            theFrame.put("class_name", frame.className ?: "(Unknown Class)")

            if (frame.isNativeMethod) {
                theFrame.put("method", "(Native Method)")
            } else {
                theFrame.put("method", frame.methodName ?: "(Unknown Method)")
            }
            frames.put(theFrame)
        }
        trace
            .put("frames", frames)
            .put(
                "exception",
                JSONObject()
                    .put(
                        "class",
                        if (prefix == null) {
                            e.javaClass.name
                        } else {
                            "$prefix: ${e.javaClass.name}"
                        },
                    )
                    .put("message", e.message),
            )
        return trace
    }

    /**
     * Recursively follow the exception's suppressed and cause chain to build the "trace_chain" list
     */
    fun appendTraceChain(
        e: Throwable,
        chain: JSONArray = JSONArray(),
        prefix: String? = null,
    ): JSONArray {
        // The order is this exception, then each suppressed exception with its own chain, then the
        // cause, all in the same array; for A caused by B the result is [A, "Caused by: B"].
        chain.put(buildTrace(e, prefix))
        for (suppressed in e.suppressed) {
            appendTraceChain(suppressed, chain, "Suppressed")
        }
        e.cause?.let {
            appendTraceChain(it, chain, "Caused by")
        }
        return chain
    }

    /**
     * Blocks on network I/O, so it must run off the main thread. It returns true only for a 2xx
     * response, and any exception is logged and yields false.
     */
    fun postItem(
        context: Context,
        payload: JSONObject,
        severity: Severity? = null,
    ): Boolean {
        var connection: HttpURLConnection? = null
        var success = false
        try {
            val endpoint = getEndpoint(context)
            val accessToken = getAccessToken(context, severity)
            val url = URL(endpoint)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                useCaches = false
                doOutput = true
                doInput = true
                connectTimeout = 5000
                readTimeout = 10000
                addRequestProperty("accept", "application/json")
                addRequestProperty("content-type", "application/json")
                addRequestProperty("X-Rollbar-Access-Token", accessToken)
            }
            connection.connect()

            // Write payload
            connection.outputStream.use {
                // The payload is sent as UTF-8 JSON text, and the stream is closed by use before
                // the response is read.
                it.write(payload.toString().toByteArray(Charset.forName("UTF-8")))
                it.flush()
            }
            // Reading responseCode waits for the server's reply, and the connect timeout of 5000
            // ms and read timeout of 10000 ms apply.
            Logger.debug("create item: %d, %s", connection.responseCode, connection.responseMessage)
            success = connection.responseCode in 200..299
        } catch (e: Throwable) {
            Logger.error(e, "create item failed")
        } finally {
            // The disconnect runs on success and on failure alike.
            connection?.disconnect()
        }
        return success
    }
}
