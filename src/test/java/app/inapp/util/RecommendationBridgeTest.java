/*
 * Calls a bridged WebView's MinevelSdk JavaScript interface the way a page would and checks the
 * JavaScript the app evaluates in reply. pageCalls runs the call on its own thread, then polls
 * until the WebView has evaluated a resolve or reject for that promise id. The test waits for the
 * recommendation component first, then covers a resolved call, a call with null options and an
 * unknown scenario.
 */
package app.inapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;
import app.coordinator.SdkCoordinator;
import java.nio.charset.StandardCharsets;
import minevel.MinevelSdk;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

/** A web page's recommendation call on the MinevelSdk object of a bridged WebView. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationBridgeTest {

    /** The page calls the bridge on the WebView's own thread and gets back what the app evaluates. */
    private static String pageCalls(WebView webView, String promiseId, String options) throws Exception {
        RecommendationBridge.RecommendationJsInterface sdk =
                (RecommendationBridge.RecommendationJsInterface) shadowOf(webView).getJavascriptInterface("MinevelSdk");
        // The interface method is called off the main thread, as a page's call would be; join only
        // waits for the call to return, so the reply is polled for afterwards.
        Thread bridgeThread = new Thread(() -> sdk.getRecommendationByScenario(promiseId, options));
        bridgeThread.start();
        bridgeThread.join();
        // Accepts either resolve or reject for this promise id; the dot in "7.5" is a regex
        // wildcard here, which still matches the literal dot.
        String answered = "MinevelSdk.(resolve|reject)\\(\"" + promiseId + "\".*";
        // String.valueOf turns a not-yet-evaluated null into "null", so the match simply fails
        // until a reply appears.
        assertTrue(Dart.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).matches(answered), 15000));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void webPageAsksTheBridge() throws Exception {
        App app = App.configured();
        // Waits until the coordinator has its recommendation component before the WebView is
        // bridged.
        assertTrue(Dart.idleUntil(() -> SdkCoordinator.getInstance(app.activity).recommendation != null, 15000));
        WebView webView = new WebView(app.activity);
        MinevelSdk.getInstance().bridgeWebView(webView);
        assertTrue(Dart.idleUntil(() -> shadowOf(webView).getJavascriptInterface("MinevelSdk") != null, 5000));

        String resolved = pageCalls(webView, "7.5", "{\"scenarioId\":\"goes_with\",\"productId\":\"mocha\"}");
        // The first argument array begins with a quoted Base64 string ending at the next
        // quote-comma; it decodes to a JSON array of items.
        String base64 = resolved.substring(resolved.indexOf("[\"") + 2, resolved.indexOf("\", ", resolved.indexOf("[\"")));
        JSONArray items = new JSONArray(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(1, items.length());
        assertEquals("banana-bread", items.getJSONObject(0).getString("productId"));
        assertEquals("Banana Bread", items.getJSONObject(0).getString("name"));
        // The resolve call ends with the scenario id followed by a further string argument.
        assertTrue(resolved, resolved.endsWith(", \"goes_with\", \"pairing-v1\"]);"));
        JSONObject asked = Backend.received("/recommendation").get(0).getJSONObject("body");
        assertEquals("mocha", asked.getString("productId"));

        // Null options are rejected at once with the 'No options' message.
        assertEquals("MinevelSdk.reject(\"8\", 'No options')", pageCalls(webView, "8", null));
        assertTrue(pageCalls(webView, "9", "{\"scenarioId\":\"nothing_here\"}").contains("Error getting recommendations"));
    }
}
