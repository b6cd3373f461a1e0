package app.geofence;

import app.remoteconfig.JsonConfigSection;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The "geofence" section of the remote config. The main process hands it to the geofence service through CoreSdk.getVersion(); it is kept as received.
 */
public final class GeofenceConfig extends JsonConfigSection {
    public static final Companion Companion = new Companion(null);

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
        super(json);
    }
}
