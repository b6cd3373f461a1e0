package app.remoteconfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push section of the remote config: message fragments of push-service errors that are not worth
 * reporting (PushServiceManager.handleFailure). A null list means "use the built-in list".
 */
public final class PushConfig {
    public static final Companion Companion = new Companion();
    public final JSONArray ignoredErrors;

    public static final class Companion {
        /** Never throws: a null input or unparseable JSON gives null. */
        public final PushConfig fromJson(String json) {
            if (json == null) {
                return null;
            }
            try {
                return new PushConfig(new JSONObject(json).optJSONArray("ignoredErrors"));
            } catch (Throwable e) {
                return null;
            }
        }
    }

    public PushConfig(JSONArray ignoredErrors) {
        this.ignoredErrors = ignoredErrors;
    }

    public final JSONArray getIgnoredErrors() {
        return this.ignoredErrors;
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject().put("ignoredErrors", this.ignoredErrors);
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    /** The lists compare by their JSON text. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PushConfig)) {
            return false;
        }
        return String.valueOf(this.ignoredErrors).equals(String.valueOf(((PushConfig) obj).ignoredErrors));
    }

    @Override
    public int hashCode() {
        return String.valueOf(this.ignoredErrors).hashCode();
    }

    @Override
    public String toString() {
        return "PushConfig(ignoredErrors=" + this.ignoredErrors + ")";
    }
}
