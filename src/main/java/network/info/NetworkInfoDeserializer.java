/*
 * Turns a JSON string into a NetworkInfo through NetworkInfo.Companion.fromJson. When parsing
 * throws n_2, it logs an error and returns null instead of throwing, so callers must handle a null
 * result.
 */
package network.info;

import bf.p_2;

import com.google.gson.n_2;

import app.batch.ModelDeserializer;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.InternalLogger;

import models.NetworkInfo;

public final class NetworkInfoDeserializer implements ModelDeserializer {

    public final InternalLogger internalLogger;
    public static final Companion Companion = new Companion( null );

    public NetworkInfoDeserializer( InternalLogger internalLogger ) {
        Intrinsics.checkNotNullParameter( internalLogger, "internalLogger" );
        this.internalLogger = internalLogger;
    }

    /**
     * Only n_2 is caught; any other exception from fromJson reaches the caller.
     */
    public NetworkInfo deserialize( String model ) {
        Intrinsics.checkNotNullParameter( model, "model" );

        NetworkInfo info;
        try {
            info = NetworkInfo.Companion.fromJson( model );
        } catch ( n_2 e ) {
            // The error goes to the maintainer and telemetry targets. The message is built lazily
            // by a Function0 and includes the whole input string.
            InternalLogger.Companion.logWithDefaults( this.internalLogger, InternalLogger.LogLevel.ERROR, p_2.n( new InternalLogger.LogTarget[]{InternalLogger.LogTarget.MAINTAINER, InternalLogger.LogTarget.TELEMETRY} ), (Function0) () -> {
                String message = String.format( Locale.US, "Error while trying to deserialize the NetworkInfo: %s", Arrays.copyOf( new Object[]{model}, 1 ) );
                Intrinsics.checkNotNullExpressionValue( message, "format(...)" );
                return message;
            }, e, false, null, 48, null );
            info = null;
        }

        return info;
    }

    @Override
    public Object deserialize( Object model ) {
        return this.deserialize( (String) model );
    }

    public static final class Companion {
        public Companion( DefaultConstructorMarker marker ) {
            this();
        }

        public Companion() {
        }
    }
}
