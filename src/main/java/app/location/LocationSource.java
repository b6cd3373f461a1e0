package app.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

/**
 * The device's last known location, for device info reports. Nothing is requested from the
 * location service: without a location permission, or when no provider has a fix, it answers
 * null.
 */
public final class LocationSource {
    public final Context context;

    public LocationSource(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public final boolean hasPermission() {
        return isGranted("android.permission.ACCESS_FINE_LOCATION") || isGranted("android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * The most recent fix among all providers, or null.
     */
    public final Location getLastLocation() {
        if (!hasPermission()) {
            return null;
        }
        LocationManager manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // A provider that needs the permission not granted (fine vs coarse) is skipped.
            }
        }
        return best;
    }

    private boolean isGranted(String permission) {
        return this.context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
