package app.cymenia;

import android.app.Activity;

import t2.ViewAttributes;

/**
 * Deferred start of activity logging. The attributes argument is not kept, and run always passes
 * null.
 */
public final class ActivityStartTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Activity activity;

    public ActivityStartTask(    TrackingManager trackingManager, Activity activity,    ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.activity = activity;
    }
    @Override
    public final void run() {
        TrackingManager.startActivityLoggingWithoutView(trackingManager, activity, null);
    }
}
