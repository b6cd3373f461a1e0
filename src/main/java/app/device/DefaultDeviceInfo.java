package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * The device facts capability checks depend on, read from the running system: the Android API
 * level and whether this app holds a permission.
 */
public class DefaultDeviceInfo {
    public final Context context;

    public DefaultDeviceInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public boolean hasPermission(String permission) {
        return this.context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
