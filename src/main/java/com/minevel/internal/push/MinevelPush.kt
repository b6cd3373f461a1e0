package com.minevel.internal.push

import android.content.Context
import android.os.Bundle
import app.coordinator.SdkCoordinator
import app.core.CoreSdk
import app.log.Logger
import app.notification.NotificationListener
import app.notification.NotificationPayload
import app.pushapi.PushApi
import com.minevel.aiqua.sdk.NotificationJobIntentService
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's push module. A message is recognised through the registered push handlers, which
 * pull its data map out of it (PushServiceManager.findParams); a Minevel message is handed to
 * CoreSdk like a received push. Click listeners are told through the coordinator's notification
 * listener, which this module takes over once the first listener is added.
 */
class MinevelPush(context: Context) : PushApi {

    private val context: Context = context.applicationContext
    private val listeners = CopyOnWriteArrayList<NotificationListener>()

    private val clickListener = NotificationListener { notification: NotificationPayload ->
        for (listener in listeners) {
            try {
                listener.onNotificationClicked(notification)
            } catch (e: Throwable) {
                Logger.logWriter.logError(e, "notification listener failed: %s", listener)
            }
        }
    }

    @Synchronized
    override fun addListener(listener: NotificationListener) {
        if (listeners.isEmpty()) {
            SdkCoordinator.getInstance(context).setNotificationListener(clickListener)
        }
        listeners.add(listener)
    }

    override fun isMinevelPush(message: Any?): Boolean {
        val data = PushServiceManager.findParams(message) ?: return false
        return isMinevelData(data)
    }

    override fun handlePushMessage(message: Any?): Boolean {
        val data = PushServiceManager.findParams(message)
        if (data == null || !isMinevelData(data)) {
            Logger.logWriter.log("handle push message but not a Minevel push: %s", message)
            return false
        }
        CoreSdk.handleRemoteMessage(context, data)
        return true
    }

    companion object {
        /** True when the push data map holds a Minevel ("QG") message. */
        @JvmStatic
        fun isMinevelData(data: Map<*, *>): Boolean {
            val extras = Bundle()
            for ((key, value) in data) {
                if (key is String && value != null) {
                    extras.putString(key, value.toString())
                }
            }
            return NotificationJobIntentService.isQgMessage(extras)
        }
    }
}
