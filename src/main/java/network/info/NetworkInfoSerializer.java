/*
 * Turns a NetworkInfo into JSON text by reading the model's toJson tree as a JSON object and
 * printing it. The Object overload casts its argument and delegates.
 */
package network.info;

import kotlin.jvm.internal.Intrinsics;

import models.NetworkInfo;

import serialization.ModelSerializer;

public final class NetworkInfoSerializer implements ModelSerializer {
    public String serialize( NetworkInfo model ) {
        Intrinsics.checkNotNullParameter( model, "model" );
        String json = model.toJson().getAsJsonObject().toString();
        Intrinsics.checkNotNullExpressionValue( json, "model.toJson().asJsonObject.toString()" );
        return json;
    }

    @Override
    public String serialize( Object model ) {
        return this.serialize( (NetworkInfo) model );
    }
}
