/*
 * Builds the broadcast PendingIntent that hands geofence events to GeofenceBroadcastReceiver:
 * mutable from API 31 on, update-current before.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.minevel.sdk.geofence.GeofenceBroadcastReceiver;

public abstract class GeofenceIntents {
    public static PendingIntent createGeofencePendingIntent(Context context, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, GeofenceBroadcastReceiver.class), Build.VERSION.SDK_INT < 31 ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_MUTABLE);
    }
}
