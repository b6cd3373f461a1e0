/*
 * Holds the click-through target of a banner as a type string and a URL, read and written as a
 * two-key org.json object. parse returns null for a null object and otherwise does not throw,
 * because absent keys become empty strings. Equality and hashing compare both fields null-safely.
 */
package ads.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class Redirect {

    public static final RedirectParser PARSER = new RedirectParser(null);

    public static final class RedirectParser {

        public RedirectParser(DefaultConstructorMarker marker) {
            this();
        }

        public RedirectParser() {
        }

        public final Redirect parse(JSONObject json) {
            if (json != null) {
                return new Redirect(json.optString("type"), json.optString("url"));
            }
            return null;
        }
    }

    public final String type;
    public final String url;

    public Redirect(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public final JSONObject toJson() throws JSONException {
        // A null type or url drops that key, because put with a null value removes it. A reparse
        // then reads the missing key back as "".
        JSONObject result = new JSONObject().put("type", this.type).put("url", this.url);
        Intrinsics.checkNotNullExpressionValue(result, "JSONObject()\n           \u2026         .put(\"url\", url)");
        return result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Redirect)) {
            return false;
        }
        Redirect redirect = (Redirect) other;
        if (!Intrinsics.areEqual(this.type, redirect.type)) {
            return false;
        }
        return Intrinsics.areEqual(this.url, redirect.url);
    }

    public int hashCode() {
        String type = this.type;
        int i = 0;
        // Example: with type and url both null, the result is 0 * 31 + 0 = 0.
        int hashCode = (type == null ? 0 : type.hashCode()) * 31;
        String url = this.url;
        if (url != null) {
            i = url.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        return "Redirect(type=" + this.type + ", url=" + this.url + ')';
    }

}
