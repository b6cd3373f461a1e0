package app.push

import java.util.concurrent.ConcurrentHashMap

/**
 * A push service the SDK can fetch a device token from. Every available service registers itself
 * in [handlers] (the FCM provider does so when the content provider starts); PushServiceManager
 * reads the same registry to log tokens and to apply the push setup.
 */
interface PushHandler {

    enum class PushService {
        Firebase
    }

    /**
     * Fetches the device token, blocking the calling thread. Returns the token, or null with the
     * error that prevented it.
     */
    fun fetchToken(params: Map<String, String>?): Pair<String?, Throwable?>

    /** Returns the push data this service carries in [message], or null if the message is not its own. */
    fun getParams(message: Any?): Map<*, *>?

    companion object {
        /** Written from the main thread and from the token-fetch threads, so it is concurrent. */
        @JvmField
        val handlers: MutableMap<PushService, PushHandler> = ConcurrentHashMap()
    }
}
