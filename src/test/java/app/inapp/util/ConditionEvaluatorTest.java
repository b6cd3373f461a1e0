/*
 * Checks ConditionEvaluator.matches, which takes a Condition built from JSON op, param and value
 * fields and an event's params object. Numeric operators need a number as the actual value. equals
 * ignores case, and contains looks for the expected text inside the actual value. exists is false
 * for an explicit JSON null, and an unknown operator never matches.
 */
package app.inapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Campaign event conditions, as the in-app manager reads them from a campaign's JSON. */
@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorTest {
    private final ConditionEvaluator evaluator = new ConditionEvaluator();

    private boolean matches(String condition, String params) throws Exception {
        return evaluator.matches(new Condition(new JSONObject(condition)), new JSONObject(params));
    }

    @Test
    public void numbersCompareAsActualOperatorExpected() throws Exception {
        assertTrue(matches("{\"op\":\">\",\"param\":\"price\",\"value\":5}", "{\"price\":7.5}"));
        assertFalse(matches("{\"op\":\"<=\",\"param\":\"price\",\"value\":5}", "{\"price\":7}"));
        // "7" as a string does not match the > 5 condition.
        assertFalse(matches("{\"op\":\">\",\"param\":\"price\",\"value\":5}", "{\"price\":\"7\"}"));
    }

    @Test
    public void stringsMatchIgnoringCaseAndContainsLooksInsideActual() throws Exception {
        assertTrue(matches("{\"op\":\"equals\",\"param\":\"city\",\"value\":\"Kuala Lumpur\"}", "{\"city\":\"kuala lumpur\"}"));
        assertTrue(matches("{\"op\":\"contains\",\"param\":\"name\",\"value\":\"latte\"}", "{\"name\":\"Iced Latte\"}"));
        // The direction matters: an actual value that is shorter than the expected text does not
        // contain it.
        assertFalse(matches("{\"op\":\"contains\",\"param\":\"name\",\"value\":\"Iced Latte\"}", "{\"name\":\"latte\"}"));
    }

    @Test
    public void existsAndUnknownOperators() throws Exception {
        assertTrue(matches("{\"op\":\"exists\",\"param\":\"coupon\"}", "{\"coupon\":\"X\"}"));
        assertFalse(matches("{\"op\":\"exists\",\"param\":\"coupon\"}", "{\"coupon\":null}"));
        // An unrecognised operator gives false rather than an error.
        assertFalse(matches("{\"op\":\"~\",\"param\":\"coupon\",\"value\":\"X\"}", "{\"coupon\":\"X\"}"));
    }
}
