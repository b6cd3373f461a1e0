/*
 * Holds one rule condition: an operator, the name of the parameter it tests and an expected value.
 * It is built directly or from a JSON object with keys op, param and value, and toJson writes it
 * back to that shape.
 */
package app.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Condition {
    public final Operator operator;
    public final String param;
    public final Object value;

    public Condition(Operator operator, String param, Object value) {
        Intrinsics.checkNotNullParameter(param, "param");
        this.operator = operator;
        this.param = param;
        this.value = value;
    }

    public Condition(JSONObject jsonObject) {
        // checkedJson wraps the first argument so the null check runs before the other arguments
        // read jsonObject; an unknown op yields a null operator, and a missing param yields an
        // empty string.
        this(
                Operator.Companion.fromSymbol(checkedJson(jsonObject).optString("op", "")),
                jsonObject.optString("param", ""),
                jsonObject.opt("value")
        );
    }

    private static JSONObject checkedJson(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        return jsonObject;
    }

    public final Operator getOperator() {
        return operator;
    }

    public final String getParam() {
        return param;
    }

    public final Object getValue() {
        return value;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        Operator operator = this.operator;
        // org.json removes a key that is put with null, so a null operator or value leaves that
        // key out, and reading the JSON back gives a null operator again.
        json.put("op", operator != null ? operator.getSymbol() : null);
        json.put("param", this.param);
        json.put("value", this.value);
        return json;
    }
}
