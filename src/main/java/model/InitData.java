package model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ScreenType;

/**
 * Data of the CymeNia socket "init" message: the visitor ids (uuid, usid, sid), the page's screen
 * types, the opt-in flag and the screen scale. Built from native screen fields, or parsed from the
 * init data a page sends through the JS bridge; any other keys of the page's object are kept and
 * sent back unchanged.
 */
public final class InitData {
    public static final Companion Companion = new Companion();

    public String uuid;
    public String usid;
    public String sid;
    public final ArrayList<ScreenType> pageTypes;
    public final Boolean optIn;
    public final Float scaleX;
    public final Float scaleY;
    /** The page's own keys other than the ones above; empty for native screens. */
    public final JSONObject extras;

    public InitData(String uuid, String usid, String sid, ArrayList<ScreenType> pageTypes, Boolean optIn, Float scaleX, Float scaleY) {
        this(uuid, usid, sid, pageTypes, optIn, scaleX, scaleY, new JSONObject());
    }

    private InitData(String uuid, String usid, String sid, ArrayList<ScreenType> pageTypes, Boolean optIn, Float scaleX, Float scaleY, JSONObject extras) {
        this.uuid = uuid;
        this.usid = usid;
        this.sid = sid;
        this.pageTypes = pageTypes;
        this.optIn = optIn;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.extras = extras;
    }

    public static final class Companion {
        /**
         * Parses the page's init data (a JSON object). Malformed JSON is rethrown unchecked.
         */
        public final InitData parse(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                ArrayList<ScreenType> pageTypes = null;
                JSONArray types = obj.optJSONArray("page_types");
                if (types != null) {
                    pageTypes = new ArrayList<>();
                    for (int i = 0; i < types.length(); i++) {
                        String name = types.optString(i, null);
                        if (name != null) {
                            pageTypes.add(new ScreenType(name));
                        }
                    }
                }
                Boolean optIn = obj.has("opt_in") && !obj.isNull("opt_in") ? Boolean.valueOf(obj.getBoolean("opt_in")) : null;
                Float scaleX = obj.has("scale_x") && !obj.isNull("scale_x") ? Float.valueOf((float) obj.getDouble("scale_x")) : null;
                Float scaleY = obj.has("scale_y") && !obj.isNull("scale_y") ? Float.valueOf((float) obj.getDouble("scale_y")) : null;
                JSONObject extras = new JSONObject();
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!KNOWN_KEYS.contains(key)) {
                        extras.put(key, obj.get(key));
                    }
                }
                return new InitData(optString(obj, "uuid"), optString(obj, "usid"), optString(obj, "sid"), pageTypes, optIn, scaleX, scaleY, extras);
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid init data: " + json, e);
            }
        }

        private static String optString(JSONObject obj, String key) {
            return obj.isNull(key) ? null : obj.optString(key);
        }
    }

    private static final java.util.List<String> KNOWN_KEYS = java.util.Arrays.asList("uuid", "usid", "sid", "page_types", "opt_in", "scale_x", "scale_y");

    public final ArrayList<ScreenType> getPageTypes() {
        return this.pageTypes;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void setUsid(String usid) {
        this.usid = usid;
    }

    public final void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * The socket "init" payload, in the same keys parse reads. Null values leave their key out.
     */
    public final JSONObject toPayload() {
        try {
            JSONObject payload = new JSONObject(this.extras.toString());
            payload.put("uuid", this.uuid).put("usid", this.usid).put("sid", this.sid);
            if (this.pageTypes != null) {
                JSONArray types = new JSONArray();
                for (ScreenType type : this.pageTypes) {
                    types.put(type.getName());
                }
                payload.put("page_types", types);
            }
            payload.put("opt_in", this.optIn);
            payload.put("scale_x", this.scaleX);
            payload.put("scale_y", this.scaleY);
            return payload;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "InitData(uuid=" + this.uuid + ", usid=" + this.usid + ", sid=" + this.sid + ", pageTypes=" + this.pageTypes
                + ", optIn=" + this.optIn + ", scaleX=" + this.scaleX + ", scaleY=" + this.scaleY + ", extras=" + this.extras + ")";
    }
}
