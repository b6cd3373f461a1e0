package app.cymenia;

import android.app.Fragment;

import t2.ViewAttributes;

/**
 * Deferred start of platform-fragment logging. The attributes argument is not kept, and run always
 * passes null.
 */
public final class LegacyFragmentStartTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Fragment fragment;

    public LegacyFragmentStartTask(    TrackingManager trackingManager, Fragment fragment, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.fragment = fragment;
    }
    @Override
    public final void run() {
        TrackingManager.startFragmentLoggingWithoutView(trackingManager, fragment, null);
    }
}
