package app.cymenia;

import android.app.Fragment;

import api.ViewAttributes;

/**
 * Deferred start of platform-fragment logging. The attributes are kept and handed on when it runs.
 */
public final class LegacyFragmentStartTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Fragment fragment;
    public final ViewAttributes attributes;

    public LegacyFragmentStartTask(    TrackingManager trackingManager, Fragment fragment, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.fragment = fragment;
        this.attributes = attributes;
    }
    @Override
    public final void run() {
        TrackingManager.logFragment(trackingManager, fragment, attributes);
    }
}
