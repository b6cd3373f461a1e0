package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The "recommendation" section of the remote config. Nothing in the SDK reads a field of it; it is stored with the other sections, so it is kept as received.
 */
public final class RecommendationConfig {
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
        return "RecommendationConfig(" + this.json + ")";
    }

    @Override
    public int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // JSONObject has no equals of its own, so sections compare by their serialized text.
        return this == obj || (obj instanceof RecommendationConfig && this.json.toString().equals(((RecommendationConfig) obj).json.toString()));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
