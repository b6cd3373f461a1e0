/*
 * Base class for a chain of lifecycle and error listeners: each default handler forwards the call
 * to next when one is set, so a subclass that overrides a method and calls super passes the call
 * down the chain. A delegate built with the no-argument constructor ends the chain.
 */
package minevel.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives SDK lifecycle events and errors.
 *
 * @property next Optional delegate chain for forwarding events.
 */
public abstract class SdkDelegate {

    public SdkDelegate next;

    public SdkDelegate() {
    }

    /**
     * Rejects a null delegate; the no-argument constructor is the way to build a chain end.
     */
    public SdkDelegate(SdkDelegate delegate) {
        super();
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.next = delegate;
    }

    public void onStart() {
        SdkDelegate delegate = this.next;
        if (delegate != null ) {
            delegate.onStart();
        }
    }

    public void onError(ErrorCode error, String message, Throwable throwable) {
        Intrinsics.checkNotNullParameter(error, "error");
        SdkDelegate delegate = this.next;
        if (delegate != null ) {
            delegate.onError(error, message, throwable);
        }
    }

    /**
     * Fills defaults for onError: mask bit 2 drops message and bit 4 drops throwable, so mask 6
     * calls onError(error, null, null); a non-null handler is rejected with
     * UnsupportedOperationException.
     */
    public static void onError$default(
            SdkDelegate delegate,
            ErrorCode error,
            String message,
            Throwable throwable,
            int mask,
            Object handler
    ) {
        if (handler != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: onError"
            );
        } else {
            if ((mask & 2) != 0) {
                message = null;
            }

            if ((mask & 4) != 0) {
                throwable = null;
            }

            delegate.onError(error, message, throwable);
        }
    }

    public void onStop() {
        SdkDelegate delegate = this.next;
        if (delegate != null ) {
            delegate.onStop();
        }
    }

    public void onEvent(Object event) {
        SdkDelegate delegate = this.next;
        if (delegate != null ) {
            delegate.onEvent(event);
        }
    }
}
