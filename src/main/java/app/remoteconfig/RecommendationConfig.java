package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The "recommendation" section of the remote config. Nothing in the SDK reads a field of it; it is stored with the other sections, so it is kept as received.
 */
public final class RecommendationConfig extends JsonConfigSection {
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
        public final RecommendationConfig fromJson(String json) {
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                return new RecommendationConfig(new JSONObject(json));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    public RecommendationConfig(JSONObject json) {
        super(json);
    }
}
