package app.push

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.minevel.internal.push.PushServiceManager

/**
 * Turns on the PushServiceManager receiver. It is declared disabled in the manifest and enabled
 * here once the SDK coordinator exists; the setting persists, so pushes that wake the process
 * later reach it before the SDK is set up again.
 */
class PushReceiverRegistry private constructor(private val context: Context) {

    fun register() {
        val component = ComponentName(context, PushServiceManager::class.java)
        val packageManager = context.packageManager
        if (packageManager.getComponentEnabledSetting(component)
            != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        ) {
            packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    companion object {
        @JvmStatic
        fun get(context: Context): PushReceiverRegistry =
            PushReceiverRegistry(context.applicationContext ?: context)
    }
}
