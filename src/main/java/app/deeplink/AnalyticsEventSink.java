package app.deeplink;

import api.SdkApi;

import app.coordinator.SdkCoordinator;

import core.SdkRuntime;

import app.log.Dispatcher;
import app.log.Logger;

import android.content.Context;

import androidx.lifecycle.s_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import pf.g_2;
import pf.l_2;

import sink.EventTrackingSink;

/**
 * Forwards events and window settings to the SdkCoordinator for a weakly held context. When that
 * context is gone, calls only report a no-op.
 */
public final class AnalyticsEventSink implements EventTrackingSink {
    public final WeakReference contextRef;
    /**
     * Static, so the callback list is shared by every instance.
     */
    public static final ArrayList eventCallbacks = new ArrayList();
    public static final Companion Companion = new Companion(null);

    public AnalyticsEventSink(Context context) {
        l_2.e(context, "context");
        this.contextRef = new WeakReference(context);
    }

    public static final ArrayList getEventCallbacks() {
        return eventCallbacks;
    }

    public final SdkCoordinator getAnalytics() {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            SdkRuntime.sdkHolder.reportNoop();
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
        l_2.e(eventName, "eventName");
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.trackEvent(eventName, params);
        }
    }

    @Override
    public void trackValueEvent(String eventName, JSONObject params, Double valueToSum, String valueCurrency) {
        l_2.e(eventName, "eventName");
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.trackEventFull(eventName, params, valueToSum, valueCurrency);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

        /**
         * Posting to Dispatcher.mainThread means the notify methods run later on that thread, not
         * on the caller's thread.
         */
        public final void onEventAdded(final JSONObject event) {
            l_2.e(event, "event");
            Dispatcher.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    AnalyticsEventSink.Companion.notifyEventAdded(event);
                }
            });
        }

        public final void onEventSent(final JSONObject event) {
            l_2.e(event, "event");
            Dispatcher.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    AnalyticsEventSink.Companion.notifyEventSent(event);
                }
            });
        }

        public static final void notifyEventAdded(JSONObject event) {
            l_2.e(event, "$event");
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
            s_2 stateDetailLiveData = SdkRuntime.sdkHolder.get().getStateDetailLiveData();
            String optString = event.optString("eventName");
            l_2.d(optString, "event.optString(\"eventName\")");
            // qgts is read as seconds and scaled to milliseconds; for example 1,000 becomes
            // 1,000,000. A missing qgts falls back to the current time. vts and vtsCurr become
            // null when absent, and a missing eventName becomes an empty string.
            stateDetailLiveData.setValue(new SdkApi.EventRecord(optString, event.optJSONObject("parameters"), event.has("vts") ? Double.valueOf(event.optDouble("vts")) : null, event.has("vtsCurr") ? event.optString("vtsCurr") : null, 1000 * event.optLong("qgts", System.currentTimeMillis() / 1000)));
        }

        public static final void notifyEventSent(JSONObject event) {
            l_2.e(event, "$event");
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
