/*
 * Holds the three CymeNia settings as nullable strings and converts them to and from JSON.
 * fromJson reads each key through optString and toJson writes them back. equals and hashCode
 * compare all three fields with nulls allowed, so a parsed config equals one rebuilt from its own
 * toJson output.
 */
package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * CymeNia (behaviour tracking) section of the remote config: the API key, the socket host and
 * the API host. A missing key gives null; the SDK starts CymeNia only when all three are set.
 */
public final class CymeNiaConfig {
    public static final Companion Companion = new Companion(null);
    public final String apiKey;
    public final String socketHost;
    public final String apiHost;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Throws on malformed JSON, which rejects the whole remote config.
         */
        public final CymeNiaConfig fromJson(String json) {
            // Any failure reaches the caller unchanged through rethrow, whether it is the null
            // check on json or a JSONException from the parser.
            try {
                Intrinsics.checkNotNullParameter(json, "json");
                JSONObject obj = new JSONObject(json);
                return new CymeNiaConfig(optString(obj, "apiKey"), optString(obj, "socketHost"), optString(obj, "apiHost"));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * isNull is true both for a missing key and for an explicit JSON null, so either gives
         * null. Any other value comes back as text, so a number 8080 gives "8080".
         */
        private static String optString(JSONObject obj, String key) {
            return obj.isNull(key) ? null : obj.optString(key);
        }
    }

    public CymeNiaConfig(String apiKey, String socketHost, String apiHost) {
        this.apiKey = apiKey;
        this.socketHost = socketHost;
        this.apiHost = apiHost;
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    public final String getSocketHost() {
        return this.socketHost;
    }

    public final String getApiHost() {
        return this.apiHost;
    }

    public final JSONObject toJson() {
        try {
            // put with a null value removes the key, so a null field has no entry in the result
            // and fromJson reads it back as null.
            return new JSONObject().put("apiKey", this.apiKey).put("socketHost", this.socketHost).put("apiHost", this.apiHost);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "CymeNiaConfig(apiKey=" + this.apiKey + ", socketHost=" + this.socketHost + ", apiHost=" + this.apiHost + ")";
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, which matches equals treating two nulls as equal.
        int result = this.apiKey == null ? 0 : this.apiKey.hashCode();
        result = result * 31 + (this.socketHost == null ? 0 : this.socketHost.hashCode());
        return result * 31 + (this.apiHost == null ? 0 : this.apiHost.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CymeNiaConfig)) {
            return false;
        }
        CymeNiaConfig other = (CymeNiaConfig) obj;
        return Intrinsics.areEqual(this.apiKey, other.apiKey) && Intrinsics.areEqual(this.socketHost, other.socketHost) && Intrinsics.areEqual(this.apiHost, other.apiHost);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause. The
        // RuntimeException return type exists only so callers can write throw rethrow(...) and the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
