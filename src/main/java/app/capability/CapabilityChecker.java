package app.capability;

import android.content.Context;
import android.os.Build;

import app.device.DefaultDeviceInfo;

/**
 * Answers whether SDK features that need device capabilities can run on this device.
 */
public final class CapabilityChecker {
    public final Context context;
    public final DefaultDeviceInfo deviceInfo;

    public CapabilityChecker(Context context, DefaultDeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Geofences can be registered only with precise location access; from Android 10 (API 29)
     * on, they also trigger only with background location access.
     */
    public final boolean hasGeofenceCapability() {
        if (!this.deviceInfo.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            return false;
        }
        return this.deviceInfo.getSdkVersion() < Build.VERSION_CODES.Q || this.deviceInfo.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
    }
}
