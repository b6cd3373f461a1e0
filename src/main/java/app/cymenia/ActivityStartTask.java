package app.cymenia;

import android.app.Activity;

import api.ViewAttributes;

/**
 * Deferred start of activity logging. The attributes are kept and handed on when it runs.
 */
public final class ActivityStartTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Activity activity;
    public final ViewAttributes attributes;

    public ActivityStartTask(    TrackingManager trackingManager, Activity activity,    ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.activity = activity;
        this.attributes = attributes;
    }
    @Override
    public final void run() {
        TrackingManager.logActivity(trackingManager, activity, attributes);
    }
}
