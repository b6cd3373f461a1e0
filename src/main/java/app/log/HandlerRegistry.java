/*
 * Tracks whether the app is in the foreground or background from activity lifecycle events, and
 * passes those events and state changes on to registered listeners. A single lazily created
 * instance is installed once on an Application. There, one callback object counts started
 * activities: the first start switches state to FOREGROUND, and the last stop schedules a delayed
 * switch to BACKGROUND that a new start cancels. updateState fires onStateChanged only when the
 * state really changes. Listeners are added and removed through Dispatcher.MainThread posts, and
 * every callback iterates over a copy of the list.
 */
package app.log;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class HandlerRegistry {

    // region Static

    public static final Companion companion = new Companion();

    /**
     * volatile, so a reference published inside the synchronized getter is also seen by readers of
     * the field that take no lock.
     */
    public static volatile HandlerRegistry instance = null;

    public static final class Companion {

        public final HandlerRegistry getInstance() {
            // Creation happens under the Companion lock, so concurrent first calls still produce
            // one instance.
            synchronized (this) {
                HandlerRegistry registry = instance;
                if (registry == null) {
                    registry = new HandlerRegistry();
                    instance = registry;
                }
                return registry;
            }
        }

        public final void init(Application application, AppState initialState) {
            synchronized (this) {
                // Repeated init calls still reach install, which acts only on the first.
                companion.getInstance().install(application, initialState);
            }
        }

        public Companion() {
        }
    }

    public static final HandlerRegistry getInstance() {
        return companion.getInstance();
    }

    public static final void init(Application application, AppState initialState) {
        companion.init(application, initialState);
    }

    // endregion

    public enum AppState {
        BACKGROUND,
        FOREGROUND,
    }

    /**
     * Gives every activity callback an empty body, so subclasses override only what they need.
     * onStateChanged must always be supplied.
     */
    public static abstract class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        // region Lifecycle callbacks

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        // endregion

        // region App State callbacks

        public abstract void onStateChanged(AppState oldState, AppState newState);

        // endregion
    }

    public HandlerRegistry() { }

    public final void log(String msg) { }

    // region App state

    public final AtomicReference<AppState> state = new AtomicReference<>();

    /**
     * Returns null before install has run, because the reference starts empty.
     */
    public final AppState getState() {
        return state.get();
    }

    public final void updateState(AppState newState) {
        // getAndSet swaps and returns the old state in one step, so two racing calls with the same
        // new state notify listeners once. For example, BACKGROUND to FOREGROUND fires
        // onStateChanged(BACKGROUND, FOREGROUND), and a second FOREGROUND update fires nothing.
        AppState oldState = state.getAndSet(newState);
        if (oldState != newState) {
            log("App state changed: " + oldState + " -> " + newState);
            // Iterating a copy lets a listener add or remove listeners inside its callback without
            // a ConcurrentModificationException.
            for (LifecycleListener listener : new ArrayList<>(listeners)) {
                log("Firing state changed: " + listener);
                listener.onStateChanged(oldState, newState);
            }
        }
    }

    // endregion

    // region Listeners

    public List<LifecycleListener> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Sees a listener only after the posted add has run, so just after addListener it can still
     * return false.
     */
    public final boolean hasListener(LifecycleListener listener) {
        return listeners.contains(listener);
    }

    public final void addListener(LifecycleListener listener) {
        Dispatcher.MainThread.post(() -> HandlerRegistry.addListenerInternal(this, listener));
    }

    public final void removeListener(LifecycleListener listener) {
        Dispatcher.MainThread.post(() -> HandlerRegistry.removeListenerInternal(this, listener));
    }

    private static void addListenerInternal(HandlerRegistry self, LifecycleListener listener) {
        // A duplicate is only logged and is still added, so it then receives every callback twice.
        // One removeListener removes just one copy, since List.remove drops the first match.
        if (self.listeners.contains(listener)) {
            self.log("Duplicated listener: " + listener);
        }
        self.listeners.add(listener);
    }

    private static void removeListenerInternal(HandlerRegistry self, LifecycleListener listener) {
        self.listeners.remove(listener);
    }

    // endregion

    // region Install

    public boolean installed = false;

    /**
     * Holds the class of each started, not yet stopped activity; its size is the started count.
     */
    public ArrayDeque<Class<?>> startedActivities = new ArrayDeque<>();

    /**
     * Weak, so remembering the last resumed activity does not keep it alive, and get() can return
     * null.
     */
    public WeakReference<Activity> resumedActivity;

    public final WeakReference<Activity> getResumedActivity() {
        return resumedActivity;
    }

    /**
     * The same Runnable object is both posted with a delay and cancelled, which lets cancel find
     * the pending post.
     */
    public Runnable backgroundTask = () -> {
        updateState(AppState.BACKGROUND);
    };

    public final void install(Application application, AppState state) {
        if (installed) {
            // A later install keeps the first state and callbacks; its state argument is only
            // logged.
            log("Install and already installed: " + state + " (" + this.state + ")");
            return;
        }

        log("Install: " + state);

        // Set directly rather than through updateState, so listeners get no change event for the
        // initial state.
        this.state.set(state);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                log("Activity created: " + activity);
                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivityCreated(activity, bundle);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                int startedCount = startedActivities.size();
                startedActivities.push(activity.getClass());

                log("Activity started: " + activity + ", " + startedCount + " -> " + startedActivities.size());

                // Only the 0 to 1 transition touches state. Starting a second activity while one
                // is running changes nothing.
                if (startedCount == 0) {
                    // Remove any pending background task
                    Dispatcher.MainThread.cancel(backgroundTask);

                    // If the delayed background task was cancelled in time, the state is still
                    // FOREGROUND, and updateState fires nothing.
                    updateState(AppState.FOREGROUND);
                }
                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                log("Activity resumed: " + activity);

                // Replaced on each resume and never cleared on pause, so it can point to an
                // activity that is no longer resumed.
                resumedActivity = new WeakReference<>(activity);

                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                log("Activity paused: " + activity);

                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                int startedCount = startedActivities.size();
                // Removes one entry of that class, so with two started instances of one class,
                // stopping one takes the count from 2 to 1. A stop whose class was never recorded
                // leaves the state alone but still reaches listeners.
                boolean removed = startedActivities.remove(activity.getClass());

                if (!removed) {
                    log("Activity stopped (ignore): "+ activity);
                } else {
                    log("Activity stopped: " + activity + ", " + startedCount + " -> " + startedActivities.size());

                    if (startedActivities.isEmpty()) {
                        // Another activity of the app may start right after this one stops,
                        // so the state is set 700ms later, if no activity is started.
                        // (In case there's noisy transition onStop 1->0 then onStart 0->1)
                        Dispatcher.MainThread.postDelayed(700L, backgroundTask);
                    }
                }
                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivityStopped(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivitySaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                log("Activity destroyed: " + activity);

                for (LifecycleListener listener : new ArrayList<>(listeners)) {
                    listener.onActivityDestroyed(activity);
                }
            }
        });

        // Set only after the callbacks are registered, so a failing registration leaves install
        // able to run again.
        installed = true;
    }

    // endregion

}
