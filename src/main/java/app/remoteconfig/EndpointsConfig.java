/*
 * Holds four endpoint base URLs, each possibly null, read from and written to JSON under the short
 * keys dback, userServer, recommendation and creativeStudio. The fields are final and public, so
 * an instance is fixed once built, and the getters return those same values. A round trip through
 * toJson and fromJson gives an equal object: a null field is dropped as a key, reads back as null,
 * and equals compares each field with nulls allowed.
 */
package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Endpoints section of the remote config: base URLs of the device backend ("dback"), the user
 * server, the recommendation service and the creative studio. A missing key gives null.
 */
public final class EndpointsConfig {
    public static final Companion Companion = new Companion(null);
    public final String deviceBackendEndpoint;
    public final String userServerEndpoint;
    public final String recommendationEndpoint;
    public final String creativeStudioEndpoint;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Throws on malformed JSON, which rejects the whole remote config.
         */
        public final EndpointsConfig fromJson(String json) {
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                JSONObject obj = new JSONObject(json);
                // The JSON keys differ from the field names. Any key changed here must be changed
                // the same way in toJson and toString, or a config written by toJson no longer
                // reads back.
                return new EndpointsConfig(optString(obj, "dback"), optString(obj, "userServer"), optString(obj, "recommendation"), optString(obj, "creativeStudio"));
            } catch (Throwable thrown) {
                // Any failure propagates as thrown, without wrapping, whether it is the null check
                // on json or a JSONException.
                throw rethrow(thrown);
            }
        }

        private static String optString(JSONObject obj, String key) {
            // Missing keys and explicit JSON nulls both give null. A non-string value comes back
            // as its text, so true becomes "true".
            return obj.isNull(key) ? null : obj.optString(key);
        }
    }

    public EndpointsConfig(String deviceBackendEndpoint, String userServerEndpoint, String recommendationEndpoint, String creativeStudioEndpoint) {
        this.deviceBackendEndpoint = deviceBackendEndpoint;
        this.userServerEndpoint = userServerEndpoint;
        this.recommendationEndpoint = recommendationEndpoint;
        this.creativeStudioEndpoint = creativeStudioEndpoint;
    }

    public final String getDeviceBackendEndpoint() {
        return this.deviceBackendEndpoint;
    }

    public final String getUserServerEndpoint() {
        return this.userServerEndpoint;
    }

    public final String getRecommendationEndpoint() {
        return this.recommendationEndpoint;
    }

    public final String getCreativeStudioEndpoint() {
        return this.creativeStudioEndpoint;
    }

    public final JSONObject toJson() {
        try {
            // A null endpoint leaves its key out, and fromJson reads it back as null.
            return new JSONObject().put("dback", this.deviceBackendEndpoint).put("userServer", this.userServerEndpoint).put("recommendation", this.recommendationEndpoint).put("creativeStudio", this.creativeStudioEndpoint);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        // The text uses the JSON key names rather than the field names, so a logged config can be
        // matched against the raw section.
        return "EndpointsConfig(dback=" + this.deviceBackendEndpoint + ", userServer=" + this.userServerEndpoint + ", recommendation=" + this.recommendationEndpoint + ", creativeStudio=" + this.creativeStudioEndpoint + ")";
    }

    @Override
    public int hashCode() {
        // Null endpoints hash as 0, in line with the null-safe equals. The multiplier 31 makes the
        // result depend on field order, so two configs that only swap a pair of URLs usually hash
        // differently.
        int result = this.deviceBackendEndpoint == null ? 0 : this.deviceBackendEndpoint.hashCode();
        result = result * 31 + (this.userServerEndpoint == null ? 0 : this.userServerEndpoint.hashCode());
        result = result * 31 + (this.recommendationEndpoint == null ? 0 : this.recommendationEndpoint.hashCode());
        return result * 31 + (this.creativeStudioEndpoint == null ? 0 : this.creativeStudioEndpoint.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EndpointsConfig)) {
            return false;
        }
        EndpointsConfig other = (EndpointsConfig) obj;
        // All four fields must match, so two configs with every endpoint null are equal.
        return Intrinsics.areEqual(this.deviceBackendEndpoint, other.deviceBackendEndpoint)
                && Intrinsics.areEqual(this.userServerEndpoint, other.userServerEndpoint)
                && Intrinsics.areEqual(this.recommendationEndpoint, other.recommendationEndpoint)
                && Intrinsics.areEqual(this.creativeStudioEndpoint, other.creativeStudioEndpoint);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns: it throws its argument while hiding the checked type from the compiler.
        // Its return type only lets callers write throw rethrow(thrown).
        throw (T) thrown;
    }
}
