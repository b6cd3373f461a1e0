package app.cymenia;

import androidx.fragment.app.Fragment;

import api.ViewAttributes;

/**
 * Deferred start of support-fragment logging. The attributes are kept and handed on when it runs.
 */
public final class FragmentStartTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Fragment fragment;
    public final ViewAttributes attributes;

    public FragmentStartTask(    TrackingManager trackingManager, Fragment fragment, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.fragment = fragment;
        this.attributes = attributes;
    }
    @Override
    public final void run() {
        TrackingManager.logSupportFragment(trackingManager, fragment, attributes);
    }
}
