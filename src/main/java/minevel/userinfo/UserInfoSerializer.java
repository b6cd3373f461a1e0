/*
 * Writes a UserInfo as a JSON object string through its toJson form; a null model is rejected, and
 * serializeAny casts its untyped argument to UserInfo, so any other type fails with
 * ClassCastException.
 */
package minevel.userinfo;

import kotlin.jvm.internal.Intrinsics;

import model.UserInfo;

import serialization.ModelSerializer;

/**
 * Serializes [UserInfo] into JSON.
 */
public final class UserInfoSerializer implements ModelSerializer {

    /**
     * Serializes [model] into a JSON object string.
     */
    public String serialize(UserInfo model) {
        Intrinsics.checkNotNullParameter(model, "model");
        String jsonString = model.toJson().getAsJsonObject().toString();
        Intrinsics.checkNotNullExpressionValue(jsonString, "model.toJson().asJsonObject.toString()");
        return jsonString;
    }

    @Override
    public String serializeAny(Object model) {
        return this.serialize((UserInfo)model);
    }
}
