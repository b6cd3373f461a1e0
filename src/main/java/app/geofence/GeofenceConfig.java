package app.geofence;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The "geofence" section of the remote config. The main process hands it to the geofence service through CoreSdk.getVersion(); it is kept as received.
 */
public final class GeofenceConfig {
    public static final Companion Companion = new Companion(null);
    public final JSONObject json;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Throws on malformed JSON, which rejects the whole remote config.
         */
        public final GeofenceConfig fromJson(String json) {
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                return new GeofenceConfig(new JSONObject(json));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    public GeofenceConfig(JSONObject json) {
        Intrinsics.checkNotNullParameter(json, "json");
        this.json = json;
    }

    /**
     * A copy, so callers cannot change the stored section.
     */
    public final JSONObject toJson() {
        try {
            return new JSONObject(this.json.toString());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "GeofenceConfig(" + this.json + ")";
    }

    @Override
    public int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // JSONObject has no equals of its own, so sections compare by their serialized text.
        return this == obj || (obj instanceof GeofenceConfig && this.json.toString().equals(((GeofenceConfig) obj).json.toString()));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
