/*
 * Checked exception carrying a required, non-null message for rule failures.
 */
package app.inapp.util;

import kotlin.jvm.internal.Intrinsics;

public final class RuleException extends Exception {
    public RuleException(String msg) {
        super(msg);
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
