/*
 * Routes screen, web view and action tracking to a CymeNiaManager that exists only once
 * configure()'s posted task has run. Each handler reads the tracker field: while it is null the
 * call is stored in a pending collection, otherwise it is forwarded. configure() builds and
 * initializes the manager, then replays every stored call through the same public queue methods,
 * which post fresh tasks that now find the tracker set. destroy() clears the field, so later calls
 * are cached again until configure() runs once more.
 */
package app.cymenia;

import kotlin.Pair;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import app.log.Dispatcher;
import app.log.Logger;

import minevel.MinevelSdk;

import java.util.ArrayList;
import java.util.Map;

import lifecycle.ForegroundListener;

import kotlin.jvm.internal.Intrinsics;

import api.ActionType;
import api.Tracker;
import api.ViewAttributes;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

/**
 * Tracker that forwards calls to an CymeNiaManager once configure() has run. Before that, calls are
 * cached and replayed by configure(). Most work is posted to Dispatcher.mainThread. destroy() and
 * resetSession() run on the caller's thread instead.
 */
public final class TrackingManager implements Tracker {
    /**
     * These three stay null until configure()'s task stores them, so the getters below can return
     * null right after configure() returns.
     */
    public String apiKey;
    public String socketHost;
    public String apiHost;
    /**
     * Null before configure() and after destroy(); while null, start and action calls are cached,
     * and resetSession() and the background hook do nothing.
     */
    public CymeNiaManager tracker;
    /**
     * Opt-in choice passed to initialize() on the next configure(). It is reset to null afterwards,
     * so it applies to one configure() only.
     */
    public Boolean pendingOptIn;

    /**
     * On each move to the background the current manager clears its cache; foreground moves are
     * ignored, and before configure() there is nothing to clear.
     */
    public final ForegroundListener lifecycleListener = new ForegroundListener() {
        @Override
        public void onForeground() {
        }

        @Override
        public void onBackground() {
            CymeNiaManager currentTracker = tracker;
            if (currentTracker != null) {
                currentTracker.clearCache();
            }
        }
    };

    // Calls made before configure() are kept here and replayed once the tracker exists.
    public final ArraySet<WebView> pendingWebViews = new ArraySet<WebView>();
    /**
     * Keyed by activity, so a second cached start for the same activity replaces the first; each
     * Pair holds the scrollable view, or null for a screen without one, then the attributes. The
     * two maps below use the same layout for androidx and platform fragments.
     */
    public final ArrayMap<Activity, Pair> pendingActivities = new ArrayMap<Activity, Pair>();
    public final ArrayMap<androidx.fragment.app.Fragment, Pair> pendingSupportFragments = new ArrayMap<androidx.fragment.app.Fragment, Pair>();
    public final ArrayMap<Fragment, Pair> pendingFragments = new ArrayMap<Fragment, Pair>();
    /**
     * A list, so a repeated action is kept each time and replayed in the order it was logged.
     */
    public final ArrayList<ActionType> pendingActions = new ArrayList<ActionType>();

    public void logAction(final ActionType actionType) {
        Intrinsics.checkNotNullParameter(actionType, "action");
        // Whether the action is cached or forwarded is decided when this task runs on the main
        // thread, not when logAction() is called.
        Dispatcher.mainThread.post(() -> {
            if (tracker == null) {
                Logger.logger.log("log action (cache): %s", actionType);
                pendingActions.add(actionType);
                return;
            }
            Logger.logger.log("log action: %s", actionType);
            // The field is copied to a local before use because destroy() can clear it from
            // another thread between the check and the call.
            CymeNiaManager currentTracker = tracker;
            if (currentTracker != null) {
                currentTracker.onAction(actionType);
            }
        });
    }

    public void queueActivityLog(Activity activity, View view, ViewAttributes attributes) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(view, "scrollableView");
        Intrinsics.checkNotNullParameter(attributes, "attributes");

        // Posts a task carrying this manager, the activity, its scrollable view and attributes;
        // configure() also calls this to replay a cached activity entry that has a view.
        Dispatcher.mainThread.post(new ActivityStartWithViewTask(this, activity, view, attributes));
    }

    public void queueActivityWithoutView(Activity activity, ViewAttributes attributes) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(attributes, "attributes");

        // Counterpart for a screen with no scrollable view; configure() uses it for cached
        // activity entries whose stored view is null.
        Dispatcher.mainThread.post(new ActivityStartTask(this, activity, attributes));
    }

    public void queueFragmentLog(Fragment fragment, View view, ViewAttributes attributes) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(view, "scrollableView");
        Intrinsics.checkNotNullParameter(attributes, "attributes");

        // Platform-fragment form of the activity start, also used by configure() to replay
        // pendingFragments entries that have a view.
        Dispatcher.mainThread.post(new LegacyFragmentStartWithViewTask(this, fragment, view, attributes));
    }

    public void queueFragmentWithoutView(Fragment fragment, ViewAttributes attributes) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(attributes, "attributes");

        // Replays pendingFragments entries whose stored view is null.
        Dispatcher.mainThread.post(new LegacyFragmentStartTask(this, fragment, attributes));
    }

    public void queueWebViewLog(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Dispatcher.mainThread.post(() -> {
            // Cached web views go into a set, so a web view queued twice before configure() is
            // replayed once.
            if (tracker == null) {
                Logger.logger.log("start logging (cache): %s", webView);
                pendingWebViews.add(webView);
                return;
            }
            Logger.logger.log("start logging: %s", webView);
            // The SDK bridge is attached only once a manager exists and just before logging
            // starts, so a cached web view is bridged during replay.
            MinevelSdk.getInstance().bridgeWebView(webView);
            CymeNiaManager currentTracker = tracker;
            if (currentTracker != null) {
                currentTracker.startLogging(new TrackedTarget(webView), webView);
            }
        });
    }

    public void queueSupportFragmentLog(androidx.fragment.app.Fragment fragment, View view,
            ViewAttributes attributes) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(view, "scrollableView");
        Intrinsics.checkNotNullParameter(attributes, "attributes");

        // androidx-fragment form of the activity start; configure() replays
        // pendingSupportFragments entries with a view through it.
        Dispatcher.mainThread.post(new FragmentStartWithViewTask(this, fragment, view, attributes));
    }

    public void queueSupportFragmentWithoutView(androidx.fragment.app.Fragment fragment, ViewAttributes attributes) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(attributes, "attributes");

        // Replays pendingSupportFragments entries whose stored view is null.
        Dispatcher.mainThread.post(new FragmentStartTask(this, fragment, attributes));
    }

    /**
     * Runs on the caller's thread; tracker ends up null even when it already was, so the next
     * start or action is cached until configure() runs again.
     */
    public final void destroy() {
        if (tracker != null) {
            Logger.logger.log("destroy");
            CymeNiaManager currentTracker = tracker;
            if (currentTracker != null) {
                currentTracker.destroy();
            }
        }
        tracker = null;
    }

    public final void resetSession(int reloadAfterSeconds) {
        // reloadAfterSeconds is passed to refreshSessionIds() unchanged; with no manager the
        // request is dropped rather than cached.
        CymeNiaManager currentTracker = tracker;
        if (currentTracker != null) {
            currentTracker.refreshSessionIds(reloadAfterSeconds);
        }
    }

    public final void configure(final Application application, final String apikey, final String socketHost,
            final String apiHost) {
        // Arguments are checked at once, but the fields, the new manager and the replay are all
        // set up inside the posted task.
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(apikey, "apikey");
        Intrinsics.checkNotNullParameter(socketHost, "socketHost");
        Intrinsics.checkNotNullParameter(apiHost, "apiHost");

        Dispatcher.mainThread.post(() -> {
            Logger.logger.log("configure: %s, %s, %s", socketHost, apiHost, pendingOptIn);
            apiKey = apikey;
            TrackingManager.this.socketHost = socketHost;
            TrackingManager.this.apiHost = apiHost;

            tracker = new CymeNiaManager();
            tracker.initialize(application, apikey, apiHost, socketHost, pendingOptIn);

            pendingOptIn = null;
            // Each loop goes through a public queue method, which only posts a task, so no
            // collection changes while it is iterated; each is cleared after its loop, and the
            // reposted tasks find tracker set and forward instead of caching unless destroy() runs
            // first.
            for (WebView webView : pendingWebViews) {
                Intrinsics.checkNotNullExpressionValue(webView, "webView");
                queueWebViewLog(webView);
            }

            pendingWebViews.clear();
            // Replay goes by kind (web views, activities, androidx fragments, platform fragments,
            // then actions), not by the order the calls were first made.
            for (Map.Entry<Activity, Pair> pending : pendingActivities.entrySet()) {
                Activity activity = pending.getKey();
                Pair entry = pending.getValue();
                View scrollableView = (View) entry.getFirst();
                ViewAttributes attributes = (ViewAttributes) entry.getSecond();
                // A null view marks an entry stored by a without-view start: logActivity(a, attrs)
                // stored Pair(null, attrs), so it is replayed as queueActivityWithoutView(a,
                // attrs).
                if (scrollableView == null) {
                    Intrinsics.checkNotNullExpressionValue(activity, "activity");
                    queueActivityWithoutView(activity, attributes);
                    continue;
                }
                Intrinsics.checkNotNullExpressionValue(activity, "activity");
                queueActivityLog(activity, scrollableView, attributes);
            }
            pendingActivities.clear();
            for (Map.Entry<androidx.fragment.app.Fragment, Pair> pending : pendingSupportFragments
                    .entrySet()) {
                androidx.fragment.app.Fragment fragment = pending.getKey();
                Pair entry = pending.getValue();
                View scrollableView = (View) entry.getFirst();
                ViewAttributes attributes = (ViewAttributes) entry.getSecond();
                if (scrollableView == null) {
                    Intrinsics.checkNotNullExpressionValue(fragment, "fragment");
                    queueSupportFragmentWithoutView(fragment, attributes);
                    continue;
                }
                Intrinsics.checkNotNullExpressionValue(fragment, "fragment");
                queueSupportFragmentLog(fragment, scrollableView, attributes);
            }
            pendingSupportFragments.clear();
            for (Map.Entry<Fragment, Pair> pending : pendingFragments.entrySet()) {
                Fragment fragment = pending.getKey();
                Pair entry = pending.getValue();
                View scrollableView = (View) entry.getFirst();
                ViewAttributes attributes = (ViewAttributes) entry.getSecond();
                if (scrollableView == null) {
                    Intrinsics.checkNotNullExpressionValue(fragment, "fragment");
                    queueFragmentWithoutView(fragment, attributes);
                    continue;
                }
                Intrinsics.checkNotNullExpressionValue(fragment, "fragment");
                queueFragmentLog(fragment, scrollableView, attributes);
            }
            pendingFragments.clear();
            // Actions are reposted last, after every cached start.
            for (ActionType action : pendingActions) {
                logAction(action);
            }
            pendingActions.clear();
        });
    }

    /**
     * Null until configure()'s task has run; the same holds for the two getters below.
     */
    public final String getApiKey() {
        return apiKey;
    }

    public final String getSocketHost() {
        return socketHost;
    }

    public final String getApiHost() {
        return apiHost;
    }

    public final ForegroundListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * Caches or forwards an activity start with a view; put() replaces any earlier entry for the
     * same activity, so only the latest view and attributes are replayed.
     */
    public static final void logActivityWithView(TrackingManager trackingManager, Activity activity,
            View scrollableView, ViewAttributes attributes) {
        if (trackingManager.tracker == null) {
            Logger.logger.log("start logging (cache): %s, %s, %s", activity, scrollableView, attributes);
            trackingManager.pendingActivities.put(activity, new Pair(scrollableView, attributes));
            return;
        }
        Logger.logger.log("start logging: %s, %s, %s", activity, scrollableView, attributes);
        CymeNiaManager currentTracker = trackingManager.tracker;
        if (currentTracker != null) {
            currentTracker.startLoggingView(new TrackedTarget(activity), scrollableView, attributes);
        }
    }

    /**
     * Like the method above without a view: the cache keeps null in place of the view, and
     * startLoggingView() also receives null.
     */
    public static final void logActivity(final TrackingManager trackingManager, final Activity activity,
            ViewAttributes attributes) {
        if (trackingManager.tracker == null) {
            Logger.logger.log("start logging (cache): %s, %s", activity, attributes);
            trackingManager.pendingActivities.put(activity, new Pair(null, attributes));
            return;
        }
        Logger.logger.log("start logging: %s, %s", activity, attributes);
        CymeNiaManager currentTracker = trackingManager.tracker;
        if (currentTracker != null) {
            currentTracker.startLoggingView(new TrackedTarget(activity), null, attributes);
        }
    }

    /**
     * Platform-fragment version of the activity start with a view, cached in pendingFragments
     * under the fragment.
     */
    public static final void logFragmentWithView(final TrackingManager trackingManager, final Fragment fragment,
            View scrollableView, ViewAttributes attributes) {
        if (trackingManager.tracker == null) {
            Logger.logger.log("start logging (cache): %s, %s, %s", fragment, scrollableView, attributes);
            trackingManager.pendingFragments.put(fragment, new Pair(scrollableView, attributes));
            return;
        }
        Logger.logger.log("start logging: %s, %s, %s", fragment, scrollableView, attributes);
        CymeNiaManager currentTracker = trackingManager.tracker;
        if (currentTracker != null) {
            currentTracker.startLoggingView(new TrackedTarget(fragment), scrollableView, attributes);
        }
    }

    /**
     * Platform-fragment start without a view; the null it stores tells configure() to replay
     * through queueFragmentWithoutView().
     */
    public static final void logFragment(final TrackingManager trackingManager, final Fragment fragment,
            ViewAttributes attributes) {
        if (trackingManager.tracker == null) {
            Logger.logger.log("start logging (cache): %s, %s", fragment, attributes);
            trackingManager.pendingFragments.put(fragment, new Pair(null, attributes));
            return;
        }
        Logger.logger.log("start logging: %s, %s", fragment, attributes);
        CymeNiaManager currentTracker = trackingManager.tracker;
        if (currentTracker != null) {
            currentTracker.startLoggingView(new TrackedTarget(fragment), null, attributes);
        }
    }

    /**
     * androidx-fragment start with a view, cached in pendingSupportFragments under the fragment.
     */
    public static final void logSupportFragmentWithView(final TrackingManager trackingManager,
            final androidx.fragment.app.Fragment fragment, View scrollableView, ViewAttributes attributes) {
        if (trackingManager.tracker == null) {
            Logger.logger.log("start logging (cache): %s, %s, %s", fragment, scrollableView, attributes);
            trackingManager.pendingSupportFragments.put(fragment, new Pair(scrollableView, attributes));
            return;
        }
        Logger.logger.log("start logging: %s, %s, %s", fragment, scrollableView, attributes);
        CymeNiaManager currentTracker = trackingManager.tracker;
        if (currentTracker != null) {
            currentTracker.startLoggingView(new TrackedTarget(fragment), scrollableView, attributes);
        }
    }

    /**
     * androidx-fragment start without a view; the stored null routes its replay to
     * queueSupportFragmentWithoutView().
     */
    public static final void logSupportFragment(final TrackingManager trackingManager,
            final androidx.fragment.app.Fragment fragment, ViewAttributes attributes) {
        if (trackingManager.tracker == null) {
            Logger.logger.log("start logging (cache): %s, %s", fragment, attributes);
            trackingManager.pendingSupportFragments.put(fragment, new Pair(null, attributes));
            return;
        }
        Logger.logger.log("start logging: %s, %s", fragment, attributes);
        CymeNiaManager currentTracker = trackingManager.tracker;
        if (currentTracker != null) {
            currentTracker.startLoggingView(new TrackedTarget(fragment), null, attributes);
        }
    }

}
