package model;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * One entry of the local event log (app.events.EventStore) that in-app campaign preconditions
 * are evaluated against: the event name, its time in epoch milliseconds and its payload as JSON
 * text (null when there is none).
 */
public final class LoggedEvent {
    public final String name;
    public final long timestamp;
    public final String payload;

    public LoggedEvent(String name, long timestamp, String payload) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    /**
     * For a freshly tracked event; the payload is kept as its JSON text, the form it is stored in.
     */
    public LoggedEvent(String name, long timestamp, JSONObject payload) {
        this(name, timestamp, payload != null ? payload.toString() : null);
    }

    public final String getName() {
        return this.name;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getPayload() {
        return this.payload;
    }

    @Override
    public String toString() {
        return "LoggedEvent(name=" + this.name + ", timestamp=" + this.timestamp + ", payload=" + this.payload + ")";
    }
}
