package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * A remote-config section kept as received (GeofenceConfig, RecommendationConfig): its JSON, a copy of it, and
 * equality by its serialized text within one section type.
 */
public abstract class JsonConfigSection {
    public final JSONObject json;

    protected JsonConfigSection(JSONObject json) {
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
        return getClass().getSimpleName() + "(" + this.json + ")";
    }

    @Override
    public int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // JSONObject has no equals of its own, so sections compare by their serialized text.
        return this == obj || (obj != null && obj.getClass() == getClass()
                && this.json.toString().equals(((JsonConfigSection) obj).json.toString()));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    protected static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
