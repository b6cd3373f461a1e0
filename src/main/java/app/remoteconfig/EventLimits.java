package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Event storage section of the remote config: how many logged events the local event log keeps.
 */
public final class EventLimits {
    public static final Companion Companion = new Companion(null);
    public final int maxEvents;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Throws on malformed JSON, which rejects the whole remote config. A missing maxEvents
         * gives the local event log's default of 200.
         */
        public final EventLimits fromJson(String json) {
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                return new EventLimits(new JSONObject(json).optInt("maxEvents", 200));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    public EventLimits(int maxEvents) {
        this.maxEvents = maxEvents;
    }

    public final int getMaxEvents() {
        return this.maxEvents;
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject().put("maxEvents", this.maxEvents);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "EventLimits(maxEvents=" + this.maxEvents + ")";
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.maxEvents);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof EventLimits && this.maxEvents == ((EventLimits) obj).maxEvents);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
