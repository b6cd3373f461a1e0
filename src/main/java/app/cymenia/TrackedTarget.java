package app.cymenia;

import java.lang.ref.WeakReference;

/**
 * The screen being logged: an Activity, a Fragment or a WebView. It is held weakly, so tracking does
 * not keep a finished screen alive. Its hash is the target's identity hash, so two TrackedTargets made
 * for the same object have the same hash (stored as the current page id).
 */
public final class TrackedTarget {
    private final WeakReference<Object> view;
    private final int hash;

    public TrackedTarget(Object view) {
        this.view = new WeakReference<>(view);
        this.hash = System.identityHashCode(view);
    }

    /** The tracked object, or null once it has been collected. */
    public Object getView() {
        return view.get();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "TrackedTarget(" + getView() + ")";
    }
}
