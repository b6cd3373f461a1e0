package app.deeplink;

import core.SdkRuntime;

import org.json.JSONObject;

import pf.l_2;

import sink.EventTrackingSink;

/**
 * Event sink used when the SDK is inactive. Events and window changes are discarded; each call
 * only reports a no-op.
 */
public final class NoopEventSink implements EventTrackingSink {
    private void logNoop() {
        SdkRuntime.sdkHolder.reportNoop();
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
        l_2.e(eventName, "eventName");
        logNoop();
    }

    @Override
    public void trackValueEvent(String eventName, JSONObject params, Double valueToSum, String valueCurrency) {
        l_2.e(eventName, "eventName");
        logNoop();
    }
}
