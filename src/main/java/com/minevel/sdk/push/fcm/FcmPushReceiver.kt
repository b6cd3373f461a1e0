/*
 * Receives Firebase Cloud Messaging callbacks and logs each incoming message's sender, id, data
 * and notification, or the new token. It then forwards the message or token to the FcmPushProvider
 * instance; if getInstance returns null, the event is dropped.
 */
package com.minevel.sdk.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.log.Logger
import fcm.FcmPushProvider

class FcmPushReceiver : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.debug("onMessageReceived: %s, %s, %s, %s"
            , remoteMessage.from
            , remoteMessage.messageId
            , remoteMessage.data
            , remoteMessage.notification
        )
        FcmPushProvider.getInstance()?.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        Logger.debug("onNewToken: %s", token)
        FcmPushProvider.getInstance()?.onNewToken(token)
    }
}
