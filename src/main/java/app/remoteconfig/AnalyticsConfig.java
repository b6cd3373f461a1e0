package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Analytics section of the remote config: whether device info (advertising id, OS version) may
 * go into the uploaded batches, and the upload interval in seconds (0 uploads on every event).
 * The no-argument instance holds the defaults used while no analytics section is stored.
 */
public final class AnalyticsConfig {
    public static final Companion Companion = new Companion(null);
    public final boolean deviceInfoAllowed;
    public final long batchIntervalSeconds;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Throws on malformed JSON, which rejects the whole remote config. Missing keys take the
         * defaults: device info allowed and a 15 s interval.
         */
        public final AnalyticsConfig fromJson(String json) {
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                JSONObject obj = new JSONObject(json);
                return new AnalyticsConfig(obj.optBoolean("deviceInfoAllowed", true), obj.optLong("batchInterval", 15L));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    public AnalyticsConfig(boolean deviceInfoAllowed, long batchIntervalSeconds) {
        this.deviceInfoAllowed = deviceInfoAllowed;
        this.batchIntervalSeconds = batchIntervalSeconds;
    }

    public AnalyticsConfig() {
        this(true, 15L);
    }

    public final boolean isDeviceInfoAllowed() {
        return this.deviceInfoAllowed;
    }

    public final long getBatchIntervalSeconds() {
        return this.batchIntervalSeconds;
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject().put("deviceInfoAllowed", this.deviceInfoAllowed).put("batchInterval", this.batchIntervalSeconds);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "AnalyticsConfig(deviceInfoAllowed=" + this.deviceInfoAllowed + ", batchIntervalSeconds=" + this.batchIntervalSeconds + ")";
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.deviceInfoAllowed) * 31 + Long.hashCode(this.batchIntervalSeconds);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnalyticsConfig)) {
            return false;
        }
        AnalyticsConfig other = (AnalyticsConfig) obj;
        return this.deviceInfoAllowed == other.deviceInfoAllowed && this.batchIntervalSeconds == other.batchIntervalSeconds;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
