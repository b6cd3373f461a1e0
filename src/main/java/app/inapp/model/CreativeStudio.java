/*
 * Reads a Creative Studio interaction's id and version once from JSON; a missing key leaves that
 * field an empty string, never null, and toString prints both.
 */
package app.inapp.model;

import org.json.JSONObject;

/**
 * A Creative Studio interaction: {"interactionId", "version"}; the page loads
 * host/id/interactionId/live.js?aiq_v=version.
 */
public final class CreativeStudio {
    private final String interactionId;
    private final String version;

    public CreativeStudio(JSONObject json) {
        interactionId = json.optString("interactionId", "");
        version = json.optString("version", "");
    }

    public String getInteractionId() {
        return interactionId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "CreativeStudio(" + interactionId + ", " + version + ")";
    }
}
