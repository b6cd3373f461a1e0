/*
 * Decides whether a parameter JSON object satisfies a Condition. matches handles exists and the
 * two equality operators itself. For every other operator it normalizes both sides and hands them
 * to compareNumbers or compareStrings by type, and each unsupported or mismatched case yields
 * false.
 */
package app.inapp.util;

import kotlin.text.StringsKt;

import app.log.Logger;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class ConditionEvaluator {

    /**
     * Turns any Number into a Double, so an Integer 3 and a Long 3 from JSON both reach
     * compareNumbers as 3.0.
     */
    public final Object normalize(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : value;
    }

    public final boolean matches(Condition condition, JSONObject parameter) {
        Intrinsics.checkNotNullParameter(condition, "condition");
        Intrinsics.checkNotNullParameter(parameter, "parameter");

        String key = condition.getParam();
        Operator operator = condition.getOperator();

        if (operator == null) {
            return false;
        }

        if (operator == Operator.EXISTS) {
            // isNull is true both for a missing key and for an explicit JSON null, so either fails
            // exists.
            return !parameter.isNull(key);
        }

        if (operator == Operator.EQUAL_SIGN || operator == Operator.EQUALS) {
            // both values are compared by their string form
            Object expectedRaw = condition.getValue();
            Object actualRaw = parameter.opt(key);
            // opt gives null only for a missing key; an explicit JSON null is a non-null marker
            // and compares by its string form.
            if (expectedRaw == null || actualRaw == null) {
                return expectedRaw == null && actualRaw == null;
            }
            // Both operators compare string forms, ignoring case: expected 5 and actual "5" match,
            // but expected 5.0 and actual 5 do not, because "5.0" differs from "5".
            return compareStrings(Operator.EQUALS, expectedRaw.toString(), actualRaw.toString());
        }

        Object expectedValue = normalize(condition.getValue()); // Number is a Double
        Object actualValue = normalize(parameter.opt(key)); // Number is a Double

        // Only two Doubles or two Strings are compared, so expected 10 against actual "10" falls
        // through to the mismatch branch and returns false.
        if (expectedValue instanceof Double && actualValue instanceof Double) {
            return compareNumbers(operator, ((Number) expectedValue).doubleValue(),
                    ((Number) actualValue).doubleValue());
        } else if (expectedValue instanceof String && actualValue instanceof String) {
            return compareStrings(operator, (String) expectedValue, (String) actualValue);
        } else {
            Logger.instance.log("Value types are mismatched or value is null: expected=%s, actual=%s", expectedValue, actualValue);
            return false;
        }
    }

    /**
     * The actual value is the left operand, so GREATER_THAN with expected 3 and actual 5 is true;
     * a NaN on either side makes every case false except NOT_EQUAL.
     */
    public final boolean compareNumbers(Operator operator, double expected, double actual) {
        switch (operator) {
            case GREATER_THAN:
                return actual > expected;
            case GREATER_THAN_OR_EQUALS:
                return actual >= expected;
            case LESSER_THAN:
                return actual < expected;
            case LESSER_THAN_OR_EQUALS:
                return actual <= expected;
            case EQUAL_SIGN:
                return actual == expected;
            case NOT_EQUAL:
                return actual != expected;
            default:
                Logger.instance.log("Unsupported operator for Double");
                return false;
        }
    }

    public final boolean compareStrings(Operator operator, String expected, String actual) {
        switch (operator) {
            case EQUALS:
                return StringsKt.equals(expected, actual, true);
            case CONTAINS:
                // True when actual contains expected, ignoring case: expected "sale" matches
                // actual "Summer SALE".
                return StringsKt.contains(actual, expected, true);
            default:
                Logger.instance.log("Unsupported operator for String");
                return false;
        }
    }
}
