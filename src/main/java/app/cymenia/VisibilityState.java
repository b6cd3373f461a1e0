/*
 * Two visibility states whose string form is the lowercase name, so VISIBLE becomes visible.
 */
package app.cymenia;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public enum VisibilityState {
    VISIBLE,
    HIDDEN;

    public static final VisibilityState[] all() {
        return new VisibilityState[]{
                VISIBLE,
                HIDDEN
        };
    }

    @Override
    public String toString() {
        // Locale.US keeps the result the same whatever the device locale is.
        String lowerCase = super.toString().toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
        return lowerCase;
    }
}
