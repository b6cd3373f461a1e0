package app.cymenia;

import androidx.fragment.app.Fragment;

import t2.ViewAttributes;

/**
 * Deferred start of support-fragment logging. The attributes argument is not kept, and run always
 * passes null.
 */
public final class FragmentStartTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Fragment fragment;

    public FragmentStartTask(    TrackingManager trackingManager, Fragment fragment, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.fragment = fragment;
    }
    @Override
    public final void run() {
        TrackingManager.startSupportFragmentLoggingWithoutView(trackingManager, fragment, null);
    }
}
