/*
 * Exercises recommendations as the Dart side sees them, and the click events they feed. Two
 * helpers read back what the test backend received: the product ids in a reply's items array, and
 * the events of one name across every upload to the device endpoint. The test waits for
 * recommendations to be set up, then fetches two scenarios and an unknown one. It then logs an
 * invalid and a valid click, flushes, and checks that only the valid click was uploaded, with its
 * product, recommendation and model ids.
 */
package app.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.coordinator.SdkCoordinator;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

/** Recommendations by scenario for Dart, and the click tracking. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationTest {

    /**
     * Keeps the order of the items array, so the list equalities below also assert the ranking.
     */
    private static List<String> productIds(JSONArray items) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("productId"));
        }
        return ids;
    }

    /**
     * Scans the body of every recorded request to the device endpoint and each event in it, in
     * arrival order; an empty list means nothing of that name was uploaded yet.
     */
    private static List<JSONObject> uploaded(String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : Backend.received("/dback")) {
            JSONArray events = request.getJSONObject("body").getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("eventName").equals(eventName)) {
                    found.add(events.getJSONObject(i));
                }
            }
        }
        return found;
    }

    @Test
    public void scenarioItemsForDart() throws Exception {
        App app = App.configured();
        Dart dart = app.dart;
        // the SDK sets recommendations up once its own config fetch answers (a call before that is never answered)
        assertTrue(Dart.idleUntil(() -> SdkCoordinator.getInstance(app.activity).recommendation != null, 15000));

        // The reply value is a JSON string; the first request the backend recorded on the
        // recommendation path is read back below to check what the app sent for this scenario.
        JSONObject top = new JSONObject((String) dart.call("getRecommendation", "{\"scenarioId\":\"home_top\"}").value);
        assertEquals(List.of("latte", "oat-flat-white", "mocha"), productIds(top.getJSONArray("items")));
        assertEquals("popular-v3", top.getString("modelId"));
        JSONObject asked = Backend.received("/recommendation").get(0).getJSONObject("body");
        assertEquals("lovecoffee", asked.getString("appId"));
        assertEquals("home_top", asked.getString("scenarioId"));
        // the Minevel id, as a JSON number (the stand-in reads numbers as doubles)
        assertEquals(Double.parseDouble(String.valueOf(dart.call("getMinevelId", "{}").value)), asked.getDouble("userId"), 0);

        // With a productId and a limit of 1 in parameters, the reply is expected to hold exactly
        // one item.
        JSONObject pairing = new JSONObject((String) dart.call("getRecommendation",
                "{\"scenarioId\":\"goes_with\",\"productId\":\"latte\",\"parameters\":{\"limit\":1}}").value);
        assertEquals(List.of("croissant"), productIds(pairing.getJSONArray("items")));
        // An unknown scenario finishes with neither an error nor a value, rather than failing the
        // call.
        Dart.Reply unknown = dart.call("getRecommendation", "{\"scenarioId\":\"nothing_here\"}");
        assertTrue(unknown.done && unknown.errorCode == null && unknown.value == null);

        // a click lacking an id is not tracked; a full one reaches the device backend
        assertNull(dart.call("logRecommendationClicked", "{\"scenarioId\":\"home_top\",\"productId\":\"mocha\","
                + "\"recommendationId\":\"\",\"modelId\":\"popular-v3\"}").errorCode);
        assertNull(dart.call("logRecommendationClicked", "{\"scenarioId\":\"home_top\",\"productId\":\"mocha\","
                + "\"recommendationId\":\"" + top.getString("recId") + "\",\"modelId\":\"popular-v3\"}").errorCode);
        dart.call("flush", "{}");
        // The wait covers both event names, so the single-click count below is taken only after
        // the impression has also arrived.
        assertTrue(Dart.idleUntil(() -> {
            try {
                return !uploaded("recommendation_clicked").isEmpty() && !uploaded("recommendation_impression").isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000));
        // Exactly one click was uploaded, so the call with an empty recommendationId was not
        // tracked.
        assertEquals(1, uploaded("recommendation_clicked").size());
        JSONObject click = uploaded("recommendation_clicked").get(0).getJSONObject("parameters");
        assertEquals("mocha", click.getString("product_id"));
        assertEquals(top.getString("recId"), click.getString("recommendation_id"));
        assertEquals("popular-v3", click.getString("model_id"));
    }
}
