package app.push

/**
 * Push setup handed to PushServiceManager.setup: whether the FCM service is used at all, and
 * whether tokens are to be fetched for the SDK's own FCM sender instead of the app's.
 */
class PushServiceParams private constructor(
    private val fcmEnabled: Boolean,
    private val minevelFcmKey: Boolean,
) {
    fun isFcmEnabled(): Boolean = fcmEnabled

    fun useMinevelFcmKey(): Boolean = minevelFcmKey

    override fun toString(): String =
        "PushServiceParams(fcmEnabled=$fcmEnabled, useMinevelFcmKey=$minevelFcmKey)"

    class Builder {
        private var fcmEnabled = true
        private var minevelFcmKey = false

        fun enableFcm(enabled: Boolean): Builder = apply { fcmEnabled = enabled }

        fun useMinevelFcmKey(use: Boolean): Builder = apply { minevelFcmKey = use }

        fun build(): PushServiceParams = PushServiceParams(fcmEnabled, minevelFcmKey)
    }
}
