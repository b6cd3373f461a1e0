package sink;

import org.json.JSONObject;

/**
 * Event side of the SDK's public API: custom events, with or without a value to sum, and the two
 * attribution windows (in seconds). AnalyticsEventSink forwards to the SDK; NoopEventSink stands
 * in before the SDK is created.
 */
public interface EventTrackingSink {
    void setAttributionWindow(long seconds);

    void setClickAttributionWindow(long seconds);

    void trackEvent(String eventName, JSONObject params);

    void trackValueEvent(String eventName, JSONObject params, Double valueToSum, String valueCurrency);
}
