package app.deeplink;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import sink.EventTrackingSink;

/**
 * Event sink used when the SDK is inactive. Events and window changes are discarded; each call
 * only reports a no-op.
 */
public final class NoopEventSink implements EventTrackingSink {
    private void logNoop() {
        minevel.MinevelSdk.Companion.logNotInitialized();
    }

    @Override
    public void setAttributionWindow(long seconds) {
        logNoop();
    }

    @Override
    public void setClickAttributionWindow(long seconds) {
        logNoop();
    }

    @Override
    public void trackEvent(String eventName, JSONObject params) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        logNoop();
    }

    @Override
    public void trackValueEvent(String eventName, JSONObject params, Double valueToSum, String valueCurrency) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        logNoop();
    }
}
