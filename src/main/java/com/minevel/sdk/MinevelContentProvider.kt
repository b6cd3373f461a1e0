/*
 * Uses a content provider's creation callback as a startup hook. When the provider is created, it
 * enables logging, applies optional sub-SDK info from manifest meta-data and installs a
 * preferences migration listener. It then registers and initializes the Firebase push provider,
 * creates the SDK with the application, and initializes geofencing and inbox storage. The data
 * methods expose nothing and return only null or zero.
 */
package com.minevel.sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import app.log.Dispatcher
import app.log.Logger
import fcm.FcmPushProvider
import app.geofence2.GeofenceManager
import app.inbox.InboxMessage
import app.push.PushHandler
import app.cache.PreferencesRecovery
import minevel.MinevelSdk
import app.prefs.SecurePrefs

class MinevelContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Without a context the provider reports a failed creation, and none of the setup below
        // runs.
        val context = context?.applicationContext ?: return false

        Log.d("Minevel", "Create Minevel ContentProvider")

        Logger.setEnabled(Logger.isDebuggable(context, false))

        initSubSdkInfo(context)

        SecurePrefs.setMigrationListener(PreferencesRecovery())

        // init firebase
        PushHandler.handlers[PushHandler.PushService.Firebase] =
            FcmPushProvider().also {
                it.init(context)
            }

        // Relies on the application context being the Application instance; the cast throws
        // otherwise.
        MinevelSdk.create(context as Application)

        GeofenceManager.instance.initialize(context)

        InboxMessage.initStorage(context)
        return true
    }

    /**
     * Overrides the SDK type and version only when both meta-data entries are present and
     * non-empty; if either is missing, the defaults stay in place and are only logged.
     */
    fun initSubSdkInfo(context: Context) {
        val appInfo = Dispatcher.mainThread.getApplicationInfo(context)
        val subSdkType = Dispatcher.mainThread.getMetaData("com.minevel.internal.sub_sdk_type", null, appInfo)
        val subSdkVersion = Dispatcher.mainThread.getMetaData("com.minevel.internal.sub_sdk_version", null, appInfo)
        if (subSdkType.isNullOrEmpty() || subSdkVersion.isNullOrEmpty()) {
            // Use default
            Logger.debug("SDK info: %s, %s", MinevelSdk.getSdkType(), MinevelSdk.getSdkVersion())
        } else {
            Logger.debug("Sub SDK info: %s, %s", subSdkType, subSdkVersion)
            MinevelSdk.setSdkInfo(subSdkType, subSdkVersion)
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
