/*
 * Lists the operators a condition may use, each paired with the symbol that appears in condition
 * JSON, and maps a symbol back to its constant.
 */
package app.inapp.util;

import app.log.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum Operator {
    EQUALS("equals"),
    EQUAL_SIGN("="),
    NOT_EQUAL("!="),
    CONTAINS("contains"),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">="),
    LESSER_THAN("<"),
    LESSER_THAN_OR_EQUALS("<="),
    EXISTS("exists");

    public static final Companion Companion = new Companion(null);
    public final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Builds a new array in declaration order on each call, so callers may change it freely.
     */
    public static final Operator[] all() {
        return new Operator[]{EQUALS, EQUAL_SIGN, NOT_EQUAL, CONTAINS, GREATER_THAN, GREATER_THAN_OR_EQUALS, LESSER_THAN, LESSER_THAN_OR_EQUALS, EXISTS};
    }

    public final String getSymbol() {
        return this.symbol;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Returns the first constant whose symbol equals raw exactly and case-sensitively, so
         * "Equals" or an empty string logs a line and gives null.
         */
        public final Operator fromSymbol(String raw) {
            Intrinsics.checkNotNullParameter(raw, "raw");
            Operator candidate = null;
            for (Operator operator : Operator.values()) {
                if (Intrinsics.areEqual(operator.getSymbol(), raw)) {
                    candidate = operator;
                    break;
                }
            }
            if (candidate == null) {
                Logger.instance.log("Unsupported operator (null)");
            }
            return candidate;
        }
    }
}
