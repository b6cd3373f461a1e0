/*
 * Receives push broadcasts, handling device-token updates and incoming message payloads, while the
 * companion holds per-service token and parameter maps shared across receivers and threads. A
 * token update is validated and compared with the cached token. Only a change to an already known
 * token triggers an asynchronous refetch of every handler's token. A message broadcast is
 * validated and its serialized map is passed to CoreSdk. setup fills the Firebase parameters that
 * logDeviceTokens hands to fetchToken, and every fetch failure goes through handleFailure, which
 * checks configured or default ignore strings before reporting.
 */
package com.minevel.internal.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.coordinator.SdkCoordinator
import app.core.CoreSdk
import app.log.Logger
import app.push.PushHandler
import app.prefs.PreferenceStore
import app.push.PushServiceParams
import com.minevel.aiqua.sdk.RollbarReporter
import java.util.Collections
import org.json.JSONArray

internal class PushServiceManager: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A broadcast without a context or intent is dropped, and actions other than the two
        // matched below are ignored.
        if (context == null || intent == null) return

        Logger.logWriter.log("onReceive: %s", intent)

        when (intent.action) {
            "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED" -> {
                onTokenUpdated(context, intent)
            }
            "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE" -> {
                onRemoteMessage(context, intent)
            }
        }
    }

    private fun onTokenUpdated(context: Context, intent: Intent) {
        val serviceName = intent.getStringExtra("push_service")

        if (serviceName == null) {
            Logger.logWriter.log("Receive token updated but invalid push service")
            return
        }

        // valueOf throws for any name that is not an enum constant, so an unknown service name is
        // logged and the broadcast ends here.
        val service = try {
            PushHandler.PushService.valueOf(serviceName)
        } catch (e: Throwable) {
            Logger.logWriter.logError(e, "Receive token updated but invalid push service: %s", serviceName)
            return
        }

        val token = intent.getStringExtra("token")

        if (token == null) {
            Logger.logWriter.log("Receive token updated but invalid no token: %s", service)
            return
        }

        // This map is shared with logDeviceTokens, which fills it from successful fetches.
        val knownToken = deviceTokens.get(service)

        if (knownToken == token) {
            Logger.logWriter.log("Receive token updated but not changed: %s, %s", service, token)
            return
        }

        // A token for a service that has never been cached is only logged, not stored. A refetch
        // is triggered only by a change to a token already known from logDeviceTokens.
        if (knownToken == null) {
            Logger.logWriter.log("Device token updated (not handle) [%s]: %s", service, token)
            return
        }

        Logger.logWriter.log("Device token updated [%s]: %s", service, token)
        // The new token is stored before the refetch, so a repeated broadcast with the same token
        // stops at the equality check above.
        deviceTokens[service] = token

        // Refetches every handler's token off the main thread; the broadcast is kept open until
        // all fetches finish.
        val pendingResult = goAsync()
        Thread {
            try {
                logDeviceTokens(context)
            } finally {
                // finish runs even if logDeviceTokens throws, so the pending broadcast is always
                // released.
                pendingResult.finish()
            }
        }.start()
    }

    private fun onRemoteMessage(context: Context, intent: Intent) {
        val serviceName = intent.getStringExtra("push_service")

        if (serviceName == null) {
            Logger.logWriter.log("Handle remote message payload but invalid push service")
            return
        }

        val service = try {
            PushHandler.PushService.valueOf(serviceName)
        } catch (e: Throwable) {
            Logger.logWriter.logError(e, "Handle remote message payload but invalid push service: %s", serviceName)
            return
        }

        // API 33 and later use the typed lookup, and older versions use the untyped one. A thrown
        // exception or a value that is not a HashMap both give null.
        val data: HashMap<*, *>? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("message_data", HashMap::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("message_data")
            }
                as? HashMap<*, *>
        } catch (e: Throwable) {
            null
        }

        if (data == null) {
            Logger.logWriter.log("Handle remote message payload but invalid no data: %s", service)
            return
        }

        CoreSdk.handleRemoteMessage(context, data)
    }

    companion object TokenLogger {
        /**
         * Default ignore filters, used only when the stored config supplies no ignoredErrors
         * array.
         */
        private val ignoredErrors = listOf(
            "SERVICE_NOT_AVAILABLE"
        )

        /**
         * Synchronized because the broadcast thread and the fetch threads all read and write this
         * map.
         */
        private val deviceTokens = Collections.synchronizedMap(
            mutableMapOf<PushHandler.PushService, String>()
        )

        private val pushServiceParams = Collections.synchronizedMap(
            mutableMapOf<PushHandler.PushService, Map<String, String>>()
        )

        // Fetches the token of every registered push service in parallel and waits for all of them.
        @JvmStatic
        fun logDeviceTokens(context: Context) {
            Logger.logWriter.log("start logging device tokens")

            val threads = PushHandler.handlers.map { (pushService, pushHandler) ->
                Thread {
                    try {
                        // fetchToken returns the token paired with an optional error. A service
                        // that setup never configured gets null parameters here.
                        val pair = pushHandler.fetchToken(pushServiceParams[pushService])
                        val deviceToken = pair.first
                        val e = pair.second

                        // A null or empty token counts as a failure. The handler's error is
                        // reported if there is one; otherwise an IllegalStateException is created
                        // to report.
                        if (deviceToken.isNullOrEmpty()) {
                            if (e != null) {
                                Logger.logWriter.logError(e,"no push token [%s]", pushService)
                                handleFailure(context, e)
                            } else {
                                Logger.logWriter.log("no device token [%s]", pushService)
                                handleFailure(context, IllegalStateException("No push token"))
                            }
                            // Exits only this service's thread lambda; the other fetches keep
                            // running.
                            return@Thread
                        }

                        deviceTokens[pushService] = deviceToken
                        // Every service writes the same keys, so with several handlers the last
                        // successful fetch decides the saved value.
                        SdkCoordinator.getInstance(context).saveValue("gcmId", deviceToken)
                        SdkCoordinator.getInstance(context).saveValue("qgFcm", true)

                        Logger.logWriter.log("logged push token [%s]: %s", pushService, deviceToken)
                    } catch (e: Throwable) {
                        Logger.logWriter.logError(e, "handle message failed [%s]", pushService)
                        handleFailure(context, e)
                    }
                }
            }

            threads.forEach { it.start() }
            // Blocks the calling thread until every fetch ends, which is why onTokenUpdated calls
            // this from a background thread.
            threads.forEach { it.join() }

            Logger.logWriter.log("finish logging device tokens")
        }

        @Synchronized
        fun setup(params: PushServiceParams) {
            Logger.logWriter.log("setup: %s", params)

            // When enabled, the flag is stored as the string "true" or "false". When disabled, the
            // Firebase handler is removed from handlers, so later fetches and findParams skip it.
            if (params.isFcmEnabled()) {
                val fcmHandler = PushHandler.handlers[PushHandler.PushService.Firebase]

                if (fcmHandler == null) {
                    Logger.logWriter.log("setup fcm but no handler")
                } else {
                    Logger.logWriter.log("fcm handler: %s", fcmHandler)
                    pushServiceParams[PushHandler.PushService.Firebase] =
                        mutableMapOf("useMinevelFcmKey" to params.useMinevelFcmKey().toString())
                }
            } else {
                Logger.logWriter.log("fcm is disabled")
                PushHandler.handlers.remove(PushHandler.PushService.Firebase)
            }
        }

        /**
         * Returns the first non-null result in the iteration order of handlers, or null if no
         * handler recognises the message.
         */
        fun findParams(message: Any?): Map<*, *>? {
            PushHandler.handlers.values.forEach {
                it.getParams(message)?.let { params ->
                    return params
                }
            }
            return null
        }

        fun ignoredErrorList(): List<String> {
            return ignoredErrors
        }

        // Reports the error unless its message matches one of the configured ignore filters.
        fun handleFailure(
            context: Context,
            error: Throwable
        ): Boolean {
            // Returns true only when the error was reported. It returns false when a filter
            // matched or when the check itself failed.
            return try  {
                var ignoredErrorList = PreferenceStore(context)
                    .getConfig()
                    ?.push
                    ?.ignoredErrors

                // Falls back to the default list when the config, its push section or its
                // ignoredErrors array is missing.
                if (ignoredErrorList == null) ignoredErrorList = JSONArray(ignoredErrorList())

                for (i in 0 until ignoredErrorList.length()) {
                    val element = ignoredErrorList.optString(i)

                    // Matches a case-insensitive substring, so "java.io.IOException:
                    // SERVICE_NOT_AVAILABLE" matches the default filter. Empty entries are skipped
                    // because they would match every message, and a null message never matches.
                    if (
                        element.isNotEmpty() &&
                        error.message?.contains(element, ignoreCase = true) == true
                    ) {
                        Logger.logWriter.log(
                            "handle push service failed but ignored: %s, %s",
                            element, error.message
                        )

                        return false
                    }
                }

                Logger.logWriter.log("handle push service failed: %s", error.message)
                RollbarReporter.reportNonFatal(context, error)

                true
            } catch (e: Throwable) {
                // If reading the config or reporting throws, the error is logged locally and not
                // reported.
                Logger.logWriter.logError(e,"handle push service failed but exception")
                false
            }
        }
    }
}
