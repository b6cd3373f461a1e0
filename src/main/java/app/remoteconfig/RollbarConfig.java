/*
 * Holds the three string settings of the crash-reporting config section as one immutable value,
 * which can be read from and written to JSON. Companion.fromJson parses an object string and fills
 * each absent key with an empty string, and toJson writes the same three keys back. equals and
 * hashCode compare all three fields, so two configs with the same strings count as the same value.
 */
package app.remoteconfig;

import org.json.JSONObject;

/**
 * Crash-reporting ("rollbar") section of the remote config: where RollbarReporter posts items and
 * the access tokens it sends. Empty values make the reporter fall back to its defaults.
 */
public final class RollbarConfig {
    /**
     * Static entry point for parsing; callers reach it as RollbarConfig.Companion.fromJson(json).
     */
    public static final Companion Companion = new Companion();
    public final String endpoint;
    public final String token;
    public final String warningToken;

    public static final class Companion {
        /** Never throws: a null input or unparseable JSON gives null. */
        public final RollbarConfig fromJson(String json) {
            if (json == null) {
                return null;
            }
            try {
                JSONObject obj = new JSONObject(json);
                // A missing key gives "" rather than null; for example {"token":"abc"} gives
                // endpoint "", token "abc" and warningToken "".
                return new RollbarConfig(obj.optString("endpoint", ""), obj.optString("token", ""), obj.optString("warningToken", ""));
            } catch (Throwable e) {
                // Any parse failure, including valid JSON that is not an object such as "[1]",
                // gives null instead of an exception.
                return null;
            }
        }
    }

    public RollbarConfig(String endpoint, String token, String warningToken) {
        this.endpoint = endpoint;
        this.token = token;
        this.warningToken = warningToken;
    }

    public final String getEndpoint() {
        return this.endpoint;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getWarningToken() {
        return this.warningToken;
    }

    public final JSONObject toJson() {
        try {
            // org.json's put with a null value removes the key, so a null field is absent from the
            // output and comes back from fromJson as "".
            return new JSONObject().put("endpoint", this.endpoint).put("token", this.token).put("warningToken", this.warningToken);
        } catch (Throwable e) {
            // Any failure while building the object gives an empty object rather than an
            // exception.
            return new JSONObject();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RollbarConfig)) {
            return false;
        }
        RollbarConfig other = (RollbarConfig) obj;
        return java.util.Objects.equals(this.endpoint, other.endpoint)
                && java.util.Objects.equals(this.token, other.token)
                && java.util.Objects.equals(this.warningToken, other.warningToken);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal configs get equal hash
        // codes.
        return java.util.Objects.hash(this.endpoint, this.token, this.warningToken);
    }

    @Override
    public String toString() {
        return "RollbarConfig(endpoint=" + this.endpoint + ", token=" + this.token + ", warningToken=" + this.warningToken + ")";
    }
}
