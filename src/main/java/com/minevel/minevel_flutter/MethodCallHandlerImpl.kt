/*
 * Receives method calls from the Flutter side on one MethodChannel and hands each to the matching
 * MinevelFlutter method, together with its argument map and its Result. startListening must be
 * called with the channel before any call can arrive, and stopListening detaches the handler so
 * later calls no longer reach MinevelFlutter. Only one channel is held at a time; a second
 * startListening replaces the stored reference without clearing the handler on the earlier
 * channel. Replying is split: this class replies only for a bad argument type or an unknown method
 * name, and otherwise leaves the reply to MinevelFlutter.
 */
package com.minevel.minevel_flutter

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Routes each channel method name to the MinevelFlutter method of the same name, passing the
 * argument map and the pending result.
 */
class MethodCallHandlerImpl(
    private val minevelFlutter: MinevelFlutter
) : MethodChannel.MethodCallHandler {
    /**
     * Kept so stopListening knows which channel to detach from; null before startListening and
     * after stopListening.
     */
    private var channel: MethodChannel? = null

    /**
     * A null channel is stored as null and sets no handler, so a later stopListening does nothing.
     */
    fun startListening(channel: MethodChannel?) {
        this.channel = channel
        channel?.setMethodCallHandler(this)
    }

    fun stopListening() {
        // Clears the handler before dropping the reference, so calls on this channel stop being
        // delivered here.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only the map type itself is tested, not its key and value types; null arguments, lists
        // and plain values all fail the cast.
        val arguments = (call.arguments as? HashMap<String, Any?>)
        if (arguments == null) {
            // Calls sent with no arguments land here too, so even methods that take none, such as
            // flush, or setUniversalLinkDomains, which is passed only the result, must still be
            // sent a map.
            result.error("ILLEGAL_ARGUMENT", "${call.method}: arguments should be a hashmap", null)
            return
        }

        // Each branch hands result to MinevelFlutter, which is left to reply. Names not listed
        // reply notImplemented.
        when (call.method) {
            "configure" -> minevelFlutter.configure(arguments, result)
            "getMinevelId" -> minevelFlutter.getMinevelId(arguments, result)
            "renewMinevelId" -> minevelFlutter.renewMinevelId(arguments, result)
            "logEvent" -> minevelFlutter.logEvent(arguments, result)
            "setEmail" -> minevelFlutter.setEmail(arguments, result)
            "setName" -> minevelFlutter.setName(arguments, result)
            "setFirstName" -> minevelFlutter.setFirstName(arguments, result)
            "setLastName" -> minevelFlutter.setLastName(arguments, result)
            "setPhoneNumber" -> minevelFlutter.setPhoneNumber(arguments, result)
            "setYearOfBirth" -> minevelFlutter.setYearOfBirth(arguments, result)
            "setMonthOfBirth" -> minevelFlutter.setMonthOfBirth(arguments, result)
            "setDayOfBirth" -> minevelFlutter.setDayOfBirth(arguments, result)
            "setCity" -> minevelFlutter.setCity(arguments, result)
            "setUserAttribute" -> minevelFlutter.setUserAttribute(arguments, result)
            "setUserId" -> minevelFlutter.setUserId(arguments, result)
            "setUtmCampaign" -> minevelFlutter.setUtmCampaign(arguments, result)
            "setUtmContent" -> minevelFlutter.setUtmContent(arguments, result)
            "setUtmMedium" -> minevelFlutter.setUtmMedium(arguments, result)
            "setUtmTerm" -> minevelFlutter.setUtmTerm(arguments, result)
            "setUtmSource" -> minevelFlutter.setUtmSource(arguments, result)
            "getDataTrackingConfig" -> minevelFlutter.getDataTrackingConfig(arguments, result)
            "setDataTrackingConfig" -> minevelFlutter.setDataTrackingConfig(arguments, result)
            "setUniversalLinkDomains" -> minevelFlutter.setUniversalLinkDomains(result)
            "setAttributionWindow" -> minevelFlutter.setAttributionWindow(arguments, result)
            "setClickAttributionWindow" -> minevelFlutter.setClickAttributionWindow(arguments, result)
            "updateInboxRecordLimit" -> minevelFlutter.updateInboxRecordLimit(arguments, result)
            "fetchInboxMessages" -> minevelFlutter.fetchInboxMessages(arguments, result)
            "getInboxes" -> minevelFlutter.getInboxes(arguments, result)
            "setInboxStatus" -> minevelFlutter.setInboxStatus(arguments, result)
            "removeInAppCampaign" -> minevelFlutter.removeInAppCampaign(arguments, result)
            "setInAppCampaignVisible" -> minevelFlutter.setInAppCampaignVisible(arguments, result)
            "getStoredNotifications" -> minevelFlutter.getStoredNotifications(arguments, result)
            "enableStoredNotifications" -> minevelFlutter.enableStoredNotifications(arguments, result)
            "deleteStoredNotifications" -> minevelFlutter.deleteStoredNotifications(arguments, result)
            "deleteStoredNotificationAtIndex" -> minevelFlutter.deleteStoredNotificationAtIndex(arguments, result)
            "setMaxNumStoredNotifications" -> minevelFlutter.setMaxNumStoredNotifications(arguments, result)
            "setNotificationListener" -> minevelFlutter.setNotificationListener(arguments, result)
            "handlePushMessage" -> minevelFlutter.handlePushMessage(arguments, result)
            "handleUriOpened" -> minevelFlutter.handleUriOpened(arguments, result)
            "isMinevelPush" -> minevelFlutter.isMinevelPush(arguments, result)
            "getRecommendation" -> minevelFlutter.getRecommendation(arguments, result)
            "logRecommendationClicked" -> minevelFlutter.logRecommendationClicked(arguments, result)
            "flush" -> minevelFlutter.flush(arguments, result)
            else -> result.notImplemented()
        }
    }
}
