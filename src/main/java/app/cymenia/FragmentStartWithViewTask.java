/*
 * Holds a tracking manager, an androidx Fragment, its scrollable view and the view attributes so
 * support-fragment logging can run later as a Runnable; run passes the four fields unchanged to
 * the static TrackingManager.logSupportFragmentWithView, and the fields are public and set once.
 */
package app.cymenia;

import android.view.View;

import androidx.fragment.app.Fragment;

import api.ViewAttributes;

/**
 * Deferred start of support-fragment logging with its scrollable view.
 */
public final class FragmentStartWithViewTask implements Runnable {
    public final TrackingManager trackingManager;
    public final Fragment fragment;
    public final View scrollableView;
    public final ViewAttributes attributes;

    public FragmentStartWithViewTask(TrackingManager trackingManager, Fragment fragment, View scrollableView, ViewAttributes attributes) {
        this.trackingManager = trackingManager;
        this.fragment = fragment;
        this.scrollableView = scrollableView;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        TrackingManager.logSupportFragmentWithView(trackingManager, fragment, scrollableView, attributes);
    }
}
