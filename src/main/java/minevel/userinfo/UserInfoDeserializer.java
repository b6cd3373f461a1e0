/*
 * Turns a stored JSON string back into a UserInfo, returning null instead of throwing when parsing
 * fails with the caught exception type. On that failure it reports an error that includes the raw
 * input to both the maintainer and telemetry log targets through the injected logger.
 * deserializeAny is the untyped entry point that casts its argument and delegates to deserialize.
 */
package minevel.userinfo;

import bf.p_2;

import com.google.gson.n_2;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.InternalLogger;

import model.UserInfo;

import app.batch.ModelDeserializer;

/**
 * Deserializes serialized user information JSON into [UserInfo].
 *
 * @param internalLogger Logger used for error reporting.
 */
public final class UserInfoDeserializer implements ModelDeserializer {
    public static final Companion Companion = new Companion(null);
    public final InternalLogger internalLogger;

    public UserInfoDeserializer(InternalLogger internalLogger) {
        Intrinsics.checkNotNullParameter(internalLogger, "internalLogger");
        this.internalLogger = internalLogger;
    }

    /**
     * Rejects a null model; userInfo stays null unless fromJson completes.
     */
    public UserInfo deserialize(final String model) {
        Intrinsics.checkNotNullParameter(model, "model");
        UserInfo userInfo = null;

        try {
            userInfo = UserInfo.Companion.fromJson(model);
        } catch (n_2 exception) {
            // Only the caught exception type is handled here; any other exception from fromJson
            // propagates to the caller.
            InternalLogger.Companion.log$default(
                    this.internalLogger,
                    InternalLogger.LogLevel.ERROR,
                    p_2.n(new InternalLogger.LogTarget[]{InternalLogger.LogTarget.MAINTAINER, InternalLogger.LogTarget.TELEMETRY}),
                    new Function0<String>() {
                        // Builds the message inside a callback, so the logger receives a function
                        // rather than a finished string; Locale.US keeps the formatting
                        // independent of the device locale.
                        @Override
                        public final String invoke() {
                            final String format = String.format(
                                    Locale.US,
                                    "Error while trying to deserialize the serialized UserInfo: %s",
                                    Arrays.copyOf(new Object[]{model}, 1)
                            );

                            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                            return format;
                        }
                    },
                    (Throwable)exception,
                    false,
                    null,
                    48,
                    null
            );
        }

        return userInfo;
    }

    @Override
    public Object deserializeAny(Object model) {
        // A non-String argument fails the cast with ClassCastException.
        return this.deserialize((String)model);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
