/*
 * Copies a push's data map into a Bundle of strings, then routes it two ways: an "events" entry is
 * scheduled as a JobScheduler job for SilentPushEventJobService, and the whole bundle goes to
 * NotificationJobIntentService only when isValidIntent accepts it.
 */
package app.core

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import app.log.Logger
import com.minevel.aiqua.sdk.NotificationJobIntentService
import com.minevel.aiqua.sdk.SilentPushEventJobService

/**
 * Entry of a received push's data map into the SDK: a Minevel message goes to
 * NotificationJobIntentService as a "QG" intent, and an "events" list goes to the silent-push job.
 */
object CoreSdk {
    /**
     * There is one fixed id, so scheduling again while a job with this id is pending replaces that
     * job.
     */
    private const val SILENT_PUSH_JOB_ID = 1001

    @JvmStatic
    fun handleRemoteMessage(context: Context, data: Map<*, *>) {
        val extras = Bundle()
        for ((key, value) in data) {
            // Only String keys with non-null values are kept, each in its toString form; a value 5
            // becomes "5".
            if (key is String && value != null) {
                extras.putString(key, value.toString())
            }
        }

        // This runs before the validity check, so an events list is scheduled even when the
        // message itself is then dropped.
        extras.getString("events")?.let { scheduleSilentPush(context, it) }

        val intent = Intent(context, NotificationJobIntentService::class.java)
            .setAction("QG")
            .putExtras(extras)
        if (!NotificationJobIntentService.isValidIntent(intent)) {
            Logger.debug("remote message is not a Minevel message: %s", data.keys)
            return
        }
        NotificationJobIntentService.enqueueIntent(context, intent)
    }

    private fun scheduleSilentPush(context: Context, events: String) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        if (scheduler == null) {
            Logger.warn("silent push but no job scheduler")
            return
        }
        val extras = PersistableBundle()
        extras.putString("events", events)
        val job = JobInfo.Builder(
            SILENT_PUSH_JOB_ID,
            ComponentName(context, SilentPushEventJobService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
            .build()
        scheduler.schedule(job)
    }
}
