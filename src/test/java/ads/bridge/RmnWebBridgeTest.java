/*
 * Drives the ads bridge the SDK installs on a WebView through its JavaScript interface, as a page
 * would, and reads the SDK's reply from the JavaScript it evaluates back on that WebView. Each
 * test boots through SponsoredAdsBridgeTest and shares one WebView across tests. Tests run in name
 * order, so a0 meets the SDK before configure is called and the later tests configure it first. A
 * promise id such as "p1" pairs each call with its resolve or reject reply, and the event test
 * counts earlier requests so it reads only the ones it causes.
 */
package ads.bridge;

import static ads.bridge.SponsoredAdsBridgeTest.EVENTS;
import static ads.bridge.SponsoredAdsBridgeTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import minevel.core.MinevelSdk;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import testing.Dart;

/** A page's window.rmnMobileSdk calls, as the WebView hands them to the bridge the SDK installs. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a0 runs before the SDK is configured
public class RmnWebBridgeTest {
    /**
     * Static so the WebView and the bridge attached to it outlive a single test method.
     */
    private static WebView webView;

    @Before
    public void start() throws Exception {
        SponsoredAdsBridgeTest.boot();
        // Only the first test creates and attaches the WebView; later tests reuse it and whatever
        // state the bridge kept.
        if (webView == null) {
            webView = new WebView(SponsoredAdsBridgeTest.activity);
            MinevelSdk.shared.attachWebView(webView);
        }
    }

    static RmnWebBridge page() {
        return (RmnWebBridge) shadowOf(webView).getJavascriptInterface("rmnMobileSdk");
    }

    /** Runs the app until the page is answered through window.rmnMobileSdk.{function}("{promiseId}", ...). */
    static String answer(String function, String promiseId) throws Exception {
        // The lazy group with DOTALL takes everything after the promise id up to the first ");",
        // so window.rmnMobileSdk.rejectGetBanners("p0", 6, "msg"); gives 6, "msg".
        Pattern call = Pattern.compile("window\\.rmnMobileSdk\\." + function + "\\(\\s*\"" + promiseId + "\",\\s*(.*?)\\s*\\);", Pattern.DOTALL);
        // A one-slot array, since the lambda below cannot assign a local variable.
        String[] args = new String[1];
        // Checks only the last evaluated script on each poll, and fails the test if no match turns
        // up within the 15000 limit.
        assertTrue(function + " " + promiseId, Dart.idleUntil(() -> {
            Matcher m = call.matcher(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()));
            args[0] = m.find() ? m.group(1) : null;
            return args[0] != null;
        }, 15000));
        return args[0];
    }

    /** The text of a JavaScript string literal. */
    static String literal(String js) {
        StringBuilder out = new StringBuilder();
        // Starts after the opening quote and stops before the closing one. A backslash keeps the
        // next character, except that \n becomes a newline: "a\"b" becomes a"b.
        for (int i = 1; i < js.length() - 1; i++) {
            char c = js.charAt(i);
            out.append(c == '\\' ? (js.charAt(++i) == 'n' ? '\n' : js.charAt(i)) : c);
        }
        return out.toString();
    }

    static String base64(String text) {
        // NO_WRAP keeps the encoded text on one line.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void a0_pageAskingBeforeConfigureIsRejected() throws Exception {
        page().getBanners("p0", 101, 1);
        // The split limit of 2 leaves any commas in the message inside the second part; the first
        // part is the error code.
        String[] rejected = answer("rejectGetBanners", "p0").split(",\\s*", 2);
        assertEquals("6", rejected[0]); // ModuleNotInitialized
    }

    @Test
    public void pagePromisesResolveOrReject() throws Exception {
        SponsoredAdsBridgeTest.configure();
        page().getBanners("p1", 101, 1);
        // The reply is a JavaScript string literal holding JSON, so it is unescaped before
        // parsing.
        JSONObject banners = new JSONObject(literal(answer("resolveGetBanners", "p1")));
        assertEquals(5101, banners.getJSONArray("placements").getJSONObject(0).getJSONArray("ads").getJSONObject(0).getInt("creative_id"));
        assertTrue(banners.getString("request_id").startsWith("rmn-req-"));

        page().recommendSponsoredProducts("p2", "Coffee > Beans", 201, 2,
                base64("[{\"id\":\"cb-house-1kg\",\"category\":\"Coffee>Beans > Blends\"}]"));
        JSONObject recommended = new JSONObject(literal(answer("resolveRecommendSponsoredProducts", "p2")));
        JSONArray ads = recommended.getJSONArray("placements").getJSONObject(0).getJSONArray("ads");
        assertEquals("cb-ethiopia-250", ads.getJSONObject(0).getString("product_id"));
        assertEquals("cb-kenya-250", ads.getJSONObject(1).getString("product_id"));
        JSONObject posted = SponsoredAdsBridgeTest.last(SponsoredAdsBridgeTest.ADS).getJSONObject("body");
        // The page's category "Coffee>Beans > Blends" is expected to be posted with spaces around
        // every ">".
        assertEquals("[{\"category\":\"Coffee > Beans > Blends\",\"id\":\"cb-house-1kg\"}]", posted.getJSONArray("products").toString());

        page().searchSponsoredProducts("p3", "tea", 201, 2, base64("[]"));
        String[] noFill = answer("rejectSearchSponsoredProducts", "p3").split(",\\s*", 2);
        // A search that returns no ads is expected to reject with code -1 and "Unknown error".
        assertEquals("-1", noFill[0]);
        assertEquals("Unknown error", literal(noFill[1]));

        // Placement 999 is expected to reject with the HTTP status 404.
        page().searchSponsoredProducts("p4", "arabica", 999, 2, base64("[]"));
        String[] notFound = answer("rejectSearchSponsoredProducts", "p4").split(",\\s*", 2);
        assertEquals("404", notFound[0]);
        assertTrue(literal(notFound[1]).startsWith("NotFound ("));
    }

    @Test
    public void pageAdEventsReachTheEventsEndpoint() throws Exception {
        SponsoredAdsBridgeTest.configure();
        String product = "{\"product_id\":\"cb-kenya-250\",\"ad_id\":\"ad-p-9005\"}";
        String action = "{\"placement_id\":201,\"request_id\":\"rmn-req-9\",\"user_agent\":\"Mozilla/5.0 page\"}";
        // The request count before the calls, so later reads skip requests from earlier tests.
        int sent = received(EVENTS).size();
        page().logProductAdImpression(product, action);
        page().logProductAdClick(product, action); // sent at once, after the impression queued before it
        assertTrue(Dart.idleUntil(() -> received(EVENTS).size() > sent, 10000));
        // Impression and click are expected in one request, the impression next to last and the
        // click last.
        JSONArray events = received(EVENTS).get(sent).getJSONObject("body").getJSONArray("events");
        JSONObject click = events.getJSONObject(events.length() - 1);
        assertEquals("impression", events.getJSONObject(events.length() - 2).getString("event_type"));
        assertEquals("cb-kenya-250", events.getJSONObject(events.length() - 2).getJSONObject("product").getString("product_id"));
        assertEquals("click", click.getString("event_type"));
        assertEquals("ad-p-9005", click.getJSONObject("product").getString("ad_id"));
        assertEquals("rmn-req-9", click.getString("request_id"));
        assertEquals(7, click.getInt("marketplace_id"));
        // user_agent is expected to arrive as JSON text, so it is parsed again.
        assertEquals("flutter", new JSONObject(click.getString("user_agent")).getString("sdk_type"));

        // The sales array ends with a 7 that is not a product. Exactly one product line is
        // expected, with its currency key removed.
        page().logProductAdSales("[{\"product_id\":\"cb-kenya-250\",\"quantity\":2,\"unit_price\":12.5,"
                + "\"brand\":\"Bean Co\",\"advertiser_id\":\"adv-bean-co\",\"currency\":\"EUR\"},7]", action);
        assertTrue(Dart.idleUntil(() -> received(EVENTS).size() > sent + 1, 10000));
        JSONObject sales = received(EVENTS).get(sent + 1).getJSONObject("body").getJSONArray("events").getJSONObject(0);
        assertEquals("sales", sales.getString("event_type"));
        JSONObject line = sales.getJSONArray("products").getJSONObject(0);
        assertEquals(1, sales.getJSONArray("products").length());
        assertEquals(2, line.getInt("quantity"));
        assertEquals(12.5, line.getDouble("unit_price"), 0);
        assertEquals("adv-bean-co", line.getString("advertiser_id"));
        assertFalse(line.has("currency"));
    }
}
