/*
 * Provider that does nothing on initialize or shutdown beyond rejecting a null Context, and always
 * reports an empty NetworkInfo.
 */
package network.info;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import models.NetworkInfo;

public final class NoOpNetworkInfoProvider implements NetworkInfoProvider {
    @Override
    public void initialize( Context context ) {
        Intrinsics.checkNotNullParameter( context, "context" );
    }

    @Override
    public void shutdown( Context context ) {
        Intrinsics.checkNotNullParameter( context, "context" );
    }

    @Override
    public NetworkInfo getDefaultInfo() {
        // Each call builds a new NetworkInfo with null passed for every field argument.
        return new NetworkInfo( null, null, null, null, null, null, null, 127, null );
    }
}
