package fcm

import android.content.Context
import android.content.Intent
import app.log.Logger
import app.push.PushHandler
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.ExecutionException

/**
 * The FCM push service: FcmPushReceiver hands it what Firebase delivers, and it passes messages
 * and new tokens on as the two broadcasts PushServiceManager handles.
 */
class FcmPushProvider : PushHandler {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
        instance = this
    }

    fun onMessageReceived(remoteMessage: RemoteMessage) {
        val context = context ?: return
        val data = HashMap(remoteMessage.data)
        if (data.isEmpty()) {
            Logger.debug("fcm message without data: %s", remoteMessage.messageId)
            return
        }
        send(context, Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_MESSAGE_DATA, data))
    }

    fun onNewToken(token: String) {
        val context = context ?: return
        send(context, Intent(ACTION_TOKEN_UPDATED).putExtra(EXTRA_TOKEN, token))
    }

    private fun send(context: Context, intent: Intent) {
        intent.putExtra(EXTRA_PUSH_SERVICE, PushHandler.PushService.Firebase.name)
        // Addressed to this app only; the receiver is not exported.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Blocks until Firebase returns the token of the app's default Firebase project; params only
     * record the setup ("useMinevelFcmKey"), Firebase Messaging has no per-sender token call.
     */
    override fun fetchToken(params: Map<String, String>?): Pair<String?, Throwable?> {
        return try {
            Pair(Tasks.await(FirebaseMessaging.getInstance().token), null)
        } catch (e: ExecutionException) {
            Pair(null, e.cause ?: e)
        } catch (e: Throwable) {
            Pair(null, e)
        }
    }

    override fun getParams(message: Any?): Map<*, *>? = (message as? RemoteMessage)?.data

    companion object {
        const val ACTION_TOKEN_UPDATED = "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED"
        const val ACTION_RECEIVE_MESSAGE = "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE"
        private const val EXTRA_PUSH_SERVICE = "push_service"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_MESSAGE_DATA = "message_data"

        @Volatile
        private var instance: FcmPushProvider? = null

        @JvmStatic
        fun getInstance(): FcmPushProvider? = instance
    }
}
