package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Data collector section of the remote config: whether event tracking is enabled and whether the
 * Play install referrer is collected. The no-argument instance holds the defaults stored while
 * the remote config has no such section.
 */
public final class DataCollectorConfig {
    public static final Companion Companion = new Companion(null);
    public final boolean trackingEnabled;
    public final boolean referrerEnabled;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Throws on malformed JSON, which rejects the whole remote config. Missing keys are
         * enabled.
         */
        public final DataCollectorConfig fromJson(String json) {
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                JSONObject obj = new JSONObject(json);
                return new DataCollectorConfig(obj.optBoolean("trackingEnabled", true), obj.optBoolean("referrerEnabled", true));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    public DataCollectorConfig(boolean trackingEnabled, boolean referrerEnabled) {
        this.trackingEnabled = trackingEnabled;
        this.referrerEnabled = referrerEnabled;
    }

    public DataCollectorConfig() {
        this(true, true);
    }

    public final boolean isTrackingEnabled() {
        return this.trackingEnabled;
    }

    public final boolean isReferrerEnabled() {
        return this.referrerEnabled;
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject().put("trackingEnabled", this.trackingEnabled).put("referrerEnabled", this.referrerEnabled);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "DataCollectorConfig(trackingEnabled=" + this.trackingEnabled + ", referrerEnabled=" + this.referrerEnabled + ")";
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.trackingEnabled) * 31 + Boolean.hashCode(this.referrerEnabled);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataCollectorConfig)) {
            return false;
        }
        DataCollectorConfig other = (DataCollectorConfig) obj;
        return this.trackingEnabled == other.trackingEnabled && this.referrerEnabled == other.referrerEnabled;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
