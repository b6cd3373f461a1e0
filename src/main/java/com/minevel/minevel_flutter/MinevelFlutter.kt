/*
 * Translates Flutter method-channel calls into calls on the Minevel SDK, then replies with plain
 * values or JSON strings. Each public handler reads typed entries from the argument map and checks
 * them. It then calls MinevelSdk.instance or its data-tracking, tracking-config or bridge objects,
 * and answers through the MethodChannel.Result it was given. create stores the channel that the
 * notification listener later uses, so click callbacks reach Dart only after create has run. Inbox
 * lists and the data tracking config cross the channel as org.json strings, and the inbox status
 * handler reads the same id and status formats that the inbox serializer writes.
 */
package com.minevel.minevel_flutter

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.inbox.InboxMessage
import app.notification.NotificationListener
import app.notification.NotificationPayload
import com.syleza.sdk.DataTrackingConfig
import minevel.MinevelSdk
import minevel.core.ErrorCode
import minevel.core.SdkDelegate
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridges MethodChannel calls to the Minevel SDK. Each handler replies once, through success or
 * error, on every path that does not throw.
 */
class MinevelFlutter(context: Context) {

    /**
     * Bound to the main looper so that notification-click callbacks are posted to the platform
     * thread before invokeMethod is called, which Flutter channels require.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept so that setInboxStatus can pass it to InboxMessage.setStatus and create can reach the
     * Application.
     */
    private val context: Context = context
    /**
     * Null until create stores it, so any notification click that arrives before create is dropped
     * by the safe call in the listener.
     */
    private var channel: MethodChannel? = null

    companion object {
        /**
         * Compared against the senderId in configure to decide use_minevel_fcm_key.
         */
        const val MINEVEL_FCM_SENDER_ID = "912856755471"

        /**
         * Top-level key that wraps the collect flags in the JSON exchanged by
         * getDataTrackingConfig and setDataTrackingConfig, for example {"default":{...}}.
         */
        const val DEFAULT_TRACKER_NAME = "default"
        /**
         * Inner keys under DEFAULT_TRACKER_NAME, written by getDataTrackingConfig and read by
         * setDataTrackingConfig.
         */
        const val COLLECT_LOCATION_KEY = "collectLocation"
        const val COLLECT_AAID_KEY = "collectAaid"
        const val CONFIG_STRING_KEY = "config"
    }

    /**
     * Must be called before notification clicks can be forwarded, because it is the only place the
     * channel field is set.
     */
    fun create(channel: MethodChannel) {
        // The cast assumes the application context is an Application, which is what
        // MinevelSdk.create takes.
        val app = this.context.applicationContext as Application
        this.channel = channel

        // opened URIs are reported explicitly through handleUriOpened
        val dtc = MinevelSdk.instance.getDataTrackingConfig()
        dtc.autoTrackUriOpened = false
        MinevelSdk.instance.setDataTrackingConfigValue(dtc)

        MinevelSdk.create(app)
    }

    fun configure(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // A missing appId, or one that is not a String, gives null from the safe cast and is
        // rejected with ILLEGAL_ARGUMENT before anything reaches the SDK.
        val appId = arguments["appId"] as? String
        if (appId == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "configure: appId should not be null",
                null
            )
            return
        }
        // This is a hard cast, unlike appId. A missing or non-String version throws here instead
        // of replying with an error.
        val version = arguments["version"] as String
        val senderId = arguments["senderId"] as? String
        val config = HashMap<String, String>()
        config["com.minevel.app_id"] = appId
        // Set to "false" only when a senderId is given and differs from MINEVEL_FCM_SENDER_ID. A
        // null senderId, or one equal to that constant, gives "true".
        config["com.minevel.use_minevel_fcm_key"] = if (senderId != null && senderId != MINEVEL_FCM_SENDER_ID) "false" else "true"
        // These keys label the SDK wrapper type and the plugin version sent from Dart.
        config["aiq_sdk_sub_type"] = "flutter"
        config["aiq_sdk_sub_version"] = version
        MinevelSdk.instance.configure(config)
        result.success(null)
    }

    fun renewMinevelId(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        MinevelSdk.instance.renewMinevelId()
        result.success(null)
    }

    fun getMinevelId(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // Returns whatever id the SDK currently holds. The value can change after renewMinevelId.
        result.success(MinevelSdk.instance.getSdkUserId())
    }

    /**
     * Replies with an error unconditionally. Callers on Android always get NOT_SUPPORTED and no
     * SDK call is made.
     */
    fun setUniversalLinkDomains(result: MethodChannel.Result) {
        result.error(
            "NOT_SUPPORTED",
            "setUniversalLinkDomains}: method is not supported in android",
            null
        )
    }

    fun logEvent(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val eventName = arguments["eventName"] as String
        // Dart maps arrive as HashMap, and org.json builds a JSONObject from their entries. Absent
        // or non-map parameters are sent to the SDK as null.
        val parametersMap = arguments["parameters"] as? HashMap<*, *>
        val parameters = if (parametersMap != null) {
            JSONObject(parametersMap)
        } else {
            null
        }
        // The safe cast accepts only a Double. A whole number sent from Dart, such as 5, arrives
        // as an Int and yields null here.
        val valueToSum = arguments["vts"] as? Double
        val currency = arguments["vtsCurr"] as? String
        // A currency without a value is rejected. A value without a currency, or neither one,
        // passes through. For example, vts=9.99 with vtsCurr=null is tracked with a null currency.
        if (valueToSum == null && currency != null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "logEvent: valueToSum shouldn't be null if the currency is not null",
                null
            )
            return
        }
        MinevelSdk.instance.getTrackingConfigSdk().trackValueEvent(eventName, parameters, valueToSum, currency)
        result.success(null)
    }

    fun flush(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        MinevelSdk.instance.flush()
        result.success(null)
    }

    fun setUserId(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val userId = arguments["userId"] as? String
        // isNullOrEmpty also smart-casts userId to String for the call below. Both an empty string
        // and a missing value are rejected.
        if (userId.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setUserId: userId should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setUserId(userId)
        result.success(null)
    }

    fun setName(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val name = arguments["name"] as? String
        // The same null-or-empty rule as setUserId applies to each of the profile string setters
        // that follow.
        if (name.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setName: name should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setName(name)
        result.success(null)
    }

    fun setFirstName(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val firstName = arguments["firstName"] as? String
        if (firstName.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setFirstName: firstName should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setFirstName(firstName)
        result.success(null)
    }

    fun setLastName(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val lastName = arguments["lastName"] as? String
        if (lastName.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setLastName: lastName should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setLastName(lastName)
        result.success(null)
    }

    fun setCity(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val city = arguments["city"] as? String
        if (city.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setCity: city should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setCity(city)
        result.success(null)
    }

    fun setEmail(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val email = arguments["email"] as? String
        if (email.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setEmail: email should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setEmail(email)
        result.success(null)
    }

    fun setPhoneNumber(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val phoneNo = arguments["phoneNo"] as? String
        if (phoneNo.isNullOrEmpty()) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setPhoneNumber: phoneNo should not be null or empty",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setPhoneNumber(phoneNo)
        result.success(null)
    }

    fun setDayOfBirth(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val day = arguments["day"] as? Int
        // Only a lower bound is checked. 0 and negatives are rejected, but a value such as 40 is
        // passed to the SDK unchanged.
        if (day == null || day <= 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setDayOfBirth: day should not be null or non-positive",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setDayOfBirth(day)
        result.success(null)
    }

    fun setMonthOfBirth(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val month = arguments["month"] as? Int
        // Same positive-only check as the day. The upper limit of 12 is not enforced here.
        if (month == null || month <= 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setMonthOfBirth: month should not be null or non-positive",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setMonthOfBirth(month)
        result.success(null)
    }

    fun setYearOfBirth(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val year = arguments["year"] as? Int
        // Only positive years pass. No range check is made beyond that.
        if (year == null || year <= 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setYearOfBirth: year should not be null or non-positive",
                null
            )
            return
        }
        MinevelSdk.instance.getDataTrackingSdk().setYearOfBirth(year)
        result.success(null)
    }

    fun setUserAttribute(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // Only a null key is rejected. An empty string key is accepted, unlike the profile
        // setters.
        val key = arguments["key"] as? String

        if (key == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setCustomKey/setUserAttribute: key should not be null",
                null
            )
            return
        }

        // The value is forwarded untouched, whatever type the codec produced, including null.
        val value = arguments["value"]

        MinevelSdk.instance.getDataTrackingSdk().setAttribute(key, value)
        result.success(null)
    }

    fun setUtmSource(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // The UTM setters reject only null. An empty string is forwarded, unlike the name and
        // email setters.
        val utmSource = arguments["utmSource"] as? String

        if (utmSource == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setUtmSource: utmSource should not be null",
                null
            )
            return
        }

        MinevelSdk.instance.getDataTrackingSdk().setUtmSource(utmSource)
        result.success(null)
    }

    fun setUtmMedium(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val utmMedium = arguments["utmMedium"] as? String

        if (utmMedium == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setUtmMedium: utmMedium should not be null",
                null
            )
            return
        }

        MinevelSdk.instance.getDataTrackingSdk().setUtmMedium(utmMedium)
        result.success(null)
    }

    fun setUtmTerm(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val utmTerm = arguments["utmTerm"] as? String

        if (utmTerm == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setUtmTerm: utmTerm should not be null",
                null
            )
            return
        }

        MinevelSdk.instance.getDataTrackingSdk().setUtmTerm(utmTerm)
        result.success(null)
    }

    fun setUtmContent(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val utmContent = arguments["utmContent"] as? String

        if (utmContent == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setUtmContent: utmContent should not be null",
                null
            )
            return
        }

        MinevelSdk.instance.getDataTrackingSdk().setUtmContent(utmContent)
        result.success(null)
    }

    fun setUtmCampaign(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val utmCampaign = arguments["utmCampaign"] as? String

        if (utmCampaign == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setUtmCampaign: utmCampaign should not be null",
                null
            )
            return
        }

        MinevelSdk.instance.getDataTrackingSdk().setUtmCampaign(utmCampaign)
        result.success(null)
    }

    fun setAttributionWindow(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // A Dart int that does not fit in 32 bits arrives as a Long, so the safe cast yields null
        // and the call is rejected like a missing value.
        val seconds = arguments["seconds"] as? Int
        if (seconds == null || seconds <= 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setAttributionWindow: seconds should not be null or non-positive",
                null
            )
            return
        }
        // Widened to Long because the tracking-config setter takes a Long number of seconds.
        MinevelSdk.instance.getTrackingConfigSdk().setAttributionWindow(seconds.toLong())
        result.success(null)
    }

    fun setClickAttributionWindow(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val seconds = arguments["seconds"] as? Int
        if (seconds == null || seconds <= 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setClickAttributionWindow: seconds should not be null or non-positive",
                null
            )
            return
        }
        // Same validation and widening as setAttributionWindow, but it sets the click window
        // instead.
        MinevelSdk.instance.getTrackingConfigSdk().setClickAttributionWindow(seconds.toLong())
        result.success(null)
    }

    fun getRecommendation(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // scenarioId is a hard cast and must be present. productId and parameters are optional and
        // become null when absent.
        val scenarioId = arguments["scenarioId"] as String
        val productId = arguments["productId"] as? String
        val extraMap = arguments["parameters"] as? HashMap<*, *>
        val extraJson = extraMap?.let { JSONObject(it) }
        // The reply is sent from the delegate callback, not from this method, so the Dart future
        // completes only when the SDK calls onEvent or onError.
        MinevelSdk.instance.getSdkBridge().submitRequestWithId(scenarioId, productId, extraJson, object : SdkDelegate(){

            override fun onEvent(event: Any?) {
                val resultObject = event as? JSONObject
                if (resultObject != null) {
                    // An empty JSONObject and a non-JSON event are both reported as null, so Dart
                    // sees null whenever there is nothing to return.
                    if (resultObject.length() == 0) {
                        result.success(null)
                    } else {
                        result.success(resultObject.toString())
                    }
                } else {
                    result.success(null)
                }
            }

            // Errors are also reported as a successful null, so Dart cannot tell a failed request
            // from an empty result.
            override fun onError(error: ErrorCode, errorMessage: String?, throwable: Throwable?) {
                result.success(null)
            }

        })
    }

    fun logRecommendationClicked(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val scenarioId = arguments["scenarioId"] as String
        val productId = arguments["productId"] as String
        val recommendationId = arguments["recommendationId"] as String
        val modelId = arguments["modelId"] as String
        // The arguments are passed in the order scenario, model, product, recommendation, which
        // differs from the order they are read above.
        MinevelSdk.instance.getSdkBridge().recordRecommendation(scenarioId, modelId, productId, recommendationId)
        result.success(null)
    }

    fun handlePushMessage(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // The raw push payload string is handed to the SDK. A missing entry makes the hard cast
        // throw.
        val messageString = arguments["messageString"] as String
        MinevelSdk.instance.handlePushMessage(messageString)
        result.success(null)
    }

    fun isMinevelPush(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val messageString = arguments["messageString"] as String
        // Replies with the SDK's yes/no answer for the same message string that handlePushMessage
        // accepts.
        result.success(MinevelSdk.instance.isMinevelPush(messageString))
    }

    fun handleUriOpened(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // Both branches and the catch reply exactly once, so a bad URI or an SDK exception ends in
        // the same ILLEGAL_ARGUMENT error.
        try {
            val uriString = arguments["uriString"] as? String
            if (uriString != null) {
                val uri = Uri.parse(uriString)
                MinevelSdk.instance.handleDeepLink(uri)
                result.success(null)
            } else {
                result.error(
                    "ILLEGAL_ARGUMENT",
                    "handleUriOpened: invalid uri",
                    null
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            result.error(
                "ILLEGAL_ARGUMENT",
                "handleUriOpened: invalid uri",
                null
            )
        }
    }

    fun removeInAppCampaign(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // The campaign is removed by signalling the SDK that the app has paused, not by a
        // dedicated removal call.
        MinevelSdk.instance.onAppPaused()
        result.success(null)
    }

    fun setInAppCampaignVisible(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val visible = arguments["visible"] as? Boolean
        // A missing or non-Boolean flag counts as visible, so a call with no arguments shows
        // campaigns.
        MinevelSdk.instance.setInAppCampaignVisible(visible ?: true)
        result.success(null)
    }

    fun enableStoredNotifications(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        MinevelSdk.instance.getSdkBridge().enablePushNotificationStorage()
        result.success(null)
    }

    fun getStoredNotifications(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // The SDK's stored-notification string is returned as is, with no parsing on this side.
        result.success(MinevelSdk.instance.getSdkBridge().getStoredNotificationString())
    }

    fun setMaxNumStoredNotifications(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val limit = arguments["limit"] as Int
        // Zero is accepted as a limit. Only negatives are rejected, and the value is widened to
        // Long for the bridge.
        if (limit < 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setStoredNotificationsLimit: limit should not be null or negative",
                null
            )
            return
        }
        MinevelSdk.instance.getSdkBridge().setMaxNumStoredNotifications(limit.toLong())
        result.success(null)
    }

    fun deleteStoredNotifications(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        MinevelSdk.instance.getSdkBridge().deleteStoredNotifications()
        result.success(null)
    }

    fun deleteStoredNotificationAtIndex(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val index = arguments["index"] as Int
        // Only negative indexes are rejected here. An index past the end of storage goes to the
        // SDK unchecked.
        if (index < 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "deleteStoredNotification: index should not be null or negative",
                null
            )
            return
        }
        MinevelSdk.instance.getSdkBridge().deleteStoredNotificationAtIndex(index)
        result.success(null)
    }

    fun getDataTrackingConfig(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // Produces a string such as {"default":{"collectLocation":false,"collectAaid":true}}.
        // autoTrackUriOpened is not included.
        val dtc = MinevelSdk.instance.getDataTrackingConfig()
        val root = JSONObject()
        val default = JSONObject()
        try {
            default.put(COLLECT_LOCATION_KEY, dtc.collectLocation)
            default.put(COLLECT_AAID_KEY, dtc.collectAaid)
            root.put(DEFAULT_TRACKER_NAME, default)
            result.success(root.toString())
        } catch (err: JSONException) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "getDataTrackingConfig: failed to process JSON",
                null
            )
        }
    }

    fun setDataTrackingConfig(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // Expects the same JSON shape that getDataTrackingConfig produces.
        val configString = arguments["config"] as? String
        if (configString == null) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setDataTrackingConfig: null config string",
                null
            )
            return
        }
        try {
            // Text that is not a JSON object throws JSONException and falls to the catch below.
            val root = JSONObject(configString)
            val default = root.optJSONObject(DEFAULT_TRACKER_NAME)
            if (default == null) {
                result.error(
                    "ILLEGAL_ARGUMENT",
                    "setDataTrackingConfig: failed to process default config",
                    null
                )
                return
            }
            // autoTrackUriOpened is always kept off
            val collectLocation = default.optBoolean(COLLECT_LOCATION_KEY, false)
            // Missing keys fall back to location off and AAID on. For example, {"default":{}}
            // gives collectLocation=false and collectAaid=true.
            val collectAaid = default.optBoolean(COLLECT_AAID_KEY, true)
            MinevelSdk.instance.setDataTrackingConfigValue(DataTrackingConfig(collectLocation, collectAaid, false))
            result.success(null)
        } catch (err: JSONException) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "setDataTrackingConfig: failed to process JSON",
                null
            )
        }
    }

    fun fetchInboxMessages(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        MinevelSdk.instance.getSdkBridge().fetchInboxMessages(object : SdkDelegate() {
            override fun onEvent(event: Any?) {
                // The fetched messages are not returned in this reply. getInboxes is the handler
                // that serializes inbox content.
                result.success(null)
            }

            override fun onError(error: ErrorCode, errorMessage: String?, throwable: Throwable?) {
                // Only the SDK message is forwarded. The ErrorCode is not included.
                result.error("ERROR", errorMessage, null)
            }
        })
    }

    fun getInboxes(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // Missing flags default to including unread and read messages and excluding deleted ones.
        // An empty argument map gives (true, true, false).
        val unread = arguments["unread"] as? Boolean ?: true
        val read = arguments["read"] as? Boolean ?: true
        val deleted = arguments["deleted"] as? Boolean ?: false
        val inboxes = MinevelSdk.instance.getSdkBridge().getInboxes(unread, read, deleted)
        val rootArray = JSONArray()
        for (inbox in inboxes) {
            rootArray.put(convertInboxToJson(inbox))
        }
        // Each message is serialized by convertInboxToJson. An empty inbox list replies with "[]".
        result.success(rootArray.toString())
    }

    fun updateInboxRecordLimit(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val limit = arguments["limit"] as Int
        if (limit < 0) {
            result.error(
                "ILLEGAL_ARGUMENT",
                "updateInboxRecordLimit: limit should not be null or negative",
                null
            )
            return
        }
        // Unlike setMaxNumStoredNotifications, the limit is passed as an Int without widening.
        MinevelSdk.instance.getSdkBridge().updateInboxRecordLimit(limit)
        result.success(null)
    }

    fun setInboxStatus(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // notificationId arrives as an Int when it fits 32 bits and as a Long otherwise, and is
        // turned back into the string key used by InboxMessage.inboxes. This mirrors
        // convertInboxToJson, which sends the id out as a Long.
        val notificationId = (arguments["notificationId"] as Number).toLong().toString()
        val status = arguments["status"] as String

        // An unknown id is silently ignored and the reply is still success.
        val inbox = InboxMessage.inboxes.get(notificationId)
        if (inbox != null) {
            // The status string is upper-cased before valueOf, which matches the enum name that
            // convertInboxToJson sends out. A name with no matching constant makes valueOf throw,
            // but only when the inbox exists.
            inbox.setStatus(this.context, InboxMessage.Status.valueOf(status.uppercase()))
        }
        result.success(null)
    }

    fun setNotificationListener(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        MinevelSdk.instance.setNotificationListener(object : NotificationListener {
            override fun onNotificationClicked(notification: NotificationPayload) {
                val data = notification.toJsonObject()
                // Adds aliases beside the SDK's own fields: keyValuePairs copies the qgPayload
                // object and rawJsonString copies rawData, with an empty string if rawData is
                // absent.
                data.put("keyValuePairs", data.optJSONObject("qgPayload"))
                data.put("rawJsonString", data.optString("rawData"))
                mainHandler.post {
                    channel?.invokeMethod("onNotificationClicked", data.toString());
                }
            }
        })
        // Registration replies immediately. Later clicks arrive on Dart as separate
        // onNotificationClicked calls, not through this result.
        result.success(null)
    }

    /**
     * Builds the object that getInboxes puts in its array. With org.json, a null value removes the
     * key, so null fields are simply absent from the output.
     */
    private fun convertInboxToJson(aiqInbox: InboxMessage) : JSONObject {
        val objectInbox = JSONObject()
        // Sent as a Long, so setInboxStatus reads it back through Number and converts it to a
        // string key.
        objectInbox.put("notificationId", aiqInbox.notificationId.toLong())
        objectInbox.put("image", aiqInbox.image)
        objectInbox.put("deepLink", aiqInbox.deepLink)
        objectInbox.put("title", aiqInbox.title)
        objectInbox.put("text", aiqInbox.text)
        objectInbox.put("qgPayload", aiqInbox.qgPayload)
        objectInbox.put("startTime", aiqInbox.startTime)
        objectInbox.put("endTime", aiqInbox.endTime)
        objectInbox.put("status", aiqInbox.status.name)
        return objectInbox
    }
    /**
     * A null input gives an empty list. Otherwise each element is read with getString, which turns
     * non-string values into text, so ["a",1] becomes ["a","1"]. Malformed input throws
     * JSONException to the caller.
     */
    fun convertToListOfString(jsonArrayString: String?): List<String> {
        val list: ArrayList<String> = ArrayList()
        if (jsonArrayString == null) {
            return list
        }

        val jsonArray = JSONArray(jsonArrayString)
        val size = jsonArray.length()

        for (i in 0 until size) {
            val jsonString = jsonArray.getString(i)
            list.add(jsonString)
        }

        return list
    }
}
