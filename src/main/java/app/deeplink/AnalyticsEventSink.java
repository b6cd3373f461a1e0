/*
 * Connects the EventTrackingSink interface to SdkCoordinator. Each instance method gets the
 * coordinator from a weakly held Context and passes the call on. If the Context has been
 * collected, the call is logged as "not initialized" and dropped. The static onEventAdded and
 * onEventSent give the event JSON to the Companion, which posts a Runnable to
 * Dispatcher.mainThread. On that thread the event is logged, and for added events an EventRecord
 * built from the JSON is published to the SDK's event LiveData. The eventCallbacks list is static,
 * so every instance and the Companion share it.
 */
package app.deeplink;

import app.coordinator.SdkCoordinator;

import app.log.Dispatcher;
import app.log.Logger;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import sink.EventTrackingSink;

public final class AnalyticsEventSink implements EventTrackingSink {
    /**
     * Held weakly so this sink does not keep the Context alive. Once the Context is collected,
     * every forwarding method becomes a logged no-op.
     */
    public final WeakReference contextRef;
    /**
     * Static, so one list is shared by all instances and by the Companion's notify methods, which
     * go through it for each added or sent event.
     */
    public static final ArrayList eventCallbacks = new ArrayList();
    public static final Companion Companion = new Companion(null);

    public AnalyticsEventSink(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.contextRef = new WeakReference(context);
    }

    public static final ArrayList getEventCallbacks() {
        return eventCallbacks;
    }

    /**
     * Static entry point that hands off to the Companion. The Companion queues the work on
     * Dispatcher.mainThread instead of running it on the caller's thread.
     */
    public static void onEventAdded(JSONObject event) {
        Companion.onEventAdded(event);
    }

    public static void onEventSent(JSONObject event) {
        Companion.onEventSent(event);
    }

    /**
     * Looks up the coordinator on every call instead of caching it. A null result means the
     * Context is gone, and each caller then skips its forward.
     */
    public final SdkCoordinator getAnalytics() {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            minevel.MinevelSdk.Companion.logNotInitialized();
            return null;
        }
        return SdkCoordinator.getInstance(context);
    }

    @Override
    public void setAttributionWindow(long seconds) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setAttributionWindow(seconds);
        }
    }

    @Override
    public void setClickAttributionWindow(long seconds) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setClickAttributionWindow(seconds);
        }
    }

    @Override
    public void trackEvent(String eventName, JSONObject params) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.trackEvent(eventName, params);
        }
    }

    @Override
    public void trackValueEvent(String eventName, JSONObject params, Double valueToSum, String valueCurrency) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.trackEventFull(eventName, params, valueToSum, valueCurrency);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void onEventAdded(final JSONObject event) {
            Intrinsics.checkNotNullParameter(event, "event");
            Dispatcher.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    AnalyticsEventSink.Companion.notifyEventAdded(event);
                }
            });
        }

        public final void onEventSent(final JSONObject event) {
            Intrinsics.checkNotNullParameter(event, "event");
            Dispatcher.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    AnalyticsEventSink.Companion.notifyEventSent(event);
                }
            });
        }

        /**
         * Reached through the Runnable that onEventAdded posts to Dispatcher.mainThread. It calls
         * LiveData.setValue, which must run on the main thread, so calling this directly from
         * another thread is not allowed.
         */
        public static final void notifyEventAdded(JSONObject event) {
            Intrinsics.checkNotNullParameter(event, "$event");
            Logger.writer.info("event added: %s", event);
            Iterator it = AnalyticsEventSink.getEventCallbacks().iterator();
            while (it.hasNext()) {
                NullGuard.requireNull(it.next());
                try {
                    throw null;
                } catch (Throwable t) {
                    Logger.writer.error(t, "event added callback failed: %s", new Object[]{null});
                }
            }
            MutableLiveData eventLiveData = minevel.MinevelSdk.getInstance().getEventLiveData();
            String eventName = event.optString("eventName");
            Intrinsics.checkNotNullExpressionValue(eventName, "event.optString(\"eventName\")");
            // Builds the record from the event JSON. vts and vtsCurr become null when their keys
            // are absent. qgts is read as seconds and multiplied by 1000, with the current time in
            // seconds as the default; for example, qgts 1700 gives 1,700,000 ms.
            eventLiveData.setValue(new minevel.core.MinevelSdk.EventRecord(eventName, event.optJSONObject("parameters"), event.has("vts") ? Double.valueOf(event.optDouble("vts")) : null, event.has("vtsCurr") ? event.optString("vtsCurr") : null, 1000 * event.optLong("qgts", System.currentTimeMillis() / 1000)));
        }

        /**
         * Same path as notifyEventAdded except that nothing is published to the LiveData; sent
         * events are only logged and passed through the callback loop.
         */
        public static final void notifyEventSent(JSONObject event) {
            Intrinsics.checkNotNullParameter(event, "$event");
            Logger.writer.info("event sent: %s", event);
            Iterator it = AnalyticsEventSink.getEventCallbacks().iterator();
            while (it.hasNext()) {
                NullGuard.requireNull(it.next());
                try {
                    throw null;
                } catch (Throwable t) {
                    Logger.writer.error(t, "event sent callback failed: %s", new Object[]{null});
                }
            }
        }
    }
}
