/*
 * Holds a tracking manager, an activity, its scrollable view and the view attributes so activity
 * logging can run later as a Runnable; run hands the four fields unchanged to the static
 * TrackingManager.logActivityWithView, and the fields are public and set once.
 */
package app.cymenia;

import android.view.View;

import android.app.Activity;

import api.ViewAttributes;

/**
 * Deferred start of activity logging with its scrollable view.
 */
public final class ActivityStartWithViewTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Activity activity;
    public final View scrollableView;
    public final ViewAttributes attributes;

    public ActivityStartWithViewTask(TrackingManager trackingManager, Activity activity, View scrollableView, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.activity = activity;
        this.scrollableView = scrollableView;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        TrackingManager.logActivityWithView(trackingManager, activity, scrollableView, attributes);
    }
}
