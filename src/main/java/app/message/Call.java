package app.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A socket emit the page asks for through the bridge's emit call: {"id": reply id (optional),
 * "name": event name, "args": event data (optional)}.
 */
public final class Call {
    public static final Companion companion = new Companion();

    private final String id;
    private final String name;
    private final Object args;

    public Call(String id, String name, Object args) {
        this.id = id;
        this.name = name;
        this.args = args;
    }

    /** The id the reply goes back under, or null when the page wants no reply. */
    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    /** The event data (a JSONObject, JSONArray, string, number or boolean), or null. */
    public Object args() {
        return args;
    }

    public static final class Companion {
        /** Null when the text is not a JSON object or names no event. */
        public Call parse(String data) {
            try {
                JSONObject json = new JSONObject(data);
                String name = json.optString("name");
                if (name.length() == 0) {
                    return null;
                }
                String id = json.optString("id");
                Object args = json.isNull("args") ? null : json.get("args");
                return new Call(id.length() != 0 ? id : null, name, args);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
