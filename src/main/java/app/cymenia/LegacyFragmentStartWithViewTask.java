/*
 * Holds a tracking manager, a platform android.app.Fragment, its scrollable view and the view
 * attributes so fragment logging can run later as a Runnable; run passes the four fields unchanged
 * to the static TrackingManager.logFragmentWithView, while androidx fragments go through
 * FragmentStartWithViewTask.
 */
package app.cymenia;

import android.view.View;

import android.app.Fragment;

import api.ViewAttributes;

/**
 * Deferred start of platform-fragment logging with its scrollable view.
 */
public final class LegacyFragmentStartWithViewTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Fragment fragment;
    public final View scrollableView;
    public final ViewAttributes attributes;

    public LegacyFragmentStartWithViewTask(TrackingManager trackingManager, Fragment fragment, View scrollableView, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.fragment = fragment;
        this.scrollableView = scrollableView;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        TrackingManager.logFragmentWithView(trackingManager, fragment, scrollableView, attributes);
    }
}
