/*
 * Wraps one creative's JSON, reading its template and qgPayload once at construction and keeping
 * the object so toJsonObject can hand out copies of it.
 */
package app.inapp.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A template creative: {"template": {...}, "qgPayload": {...}, ...}. The whole object is handed to
 * the layout page's setUpCreative.
 */
public final class CreativeContent {
    private final JSONObject json;
    private final CreativeTemplate template;
    private final Map<String, Object> qgPayload;

    public CreativeContent(JSONObject json) {
        this.json = json;
        JSONObject templateJson = json.optJSONObject("template");
        // A template that is missing or not an object gives a null template, and qgPayload below
        // follows the same rule.
        template = templateJson == null ? null : new CreativeTemplate(templateJson);
        JSONObject payloadJson = json.optJSONObject("qgPayload");
        qgPayload = payloadJson == null ? null : Campaign.toMap(payloadJson);
    }

    public CreativeTemplate getTemplate() {
        return template;
    }

    public Map<String, Object> getQgPayload() {
        return qgPayload;
    }

    public JSONObject toJsonObject() {
        // Reparsing the text builds a separate object, so changes made by the receiver do not
        // reach the stored json.
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
