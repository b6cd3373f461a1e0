/*
 * Exception for SDK calls made before setup; as an IllegalStateException it is unchecked, and
 * every instance carries the same fixed message and no cause.
 */
package minevel.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Thrown when SDK APIs are called before initialization.
 */
public final class NotInitializedException extends IllegalStateException {

    public static final ExceptionCompanion companion = new ExceptionCompanion(null);

    public NotInitializedException() {
        super("Minevel SDK is not initialize");
    }

    public static final class ExceptionCompanion {
        public ExceptionCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public ExceptionCompanion() {
        }
    }
}
