/*
 * Drives a page in a WebView through the bridge object the tracker attaches, and checks three
 * things: the replies the page gets back, the records that reach the backend's socket, and
 * campaigns pushed in through the backend. The activity and tracker are built once and shared by
 * every test in the class, so the tests share SDK state and tracked screens. The page's replies
 * are read back by decoding the last javascript: URL loaded into the WebView. Only the newest
 * reply is visible, and each check has to read it before a later reply replaces it. Every bridge
 * call takes a JSON string, and its data field is itself a JSON string.
 */
package app.cymenia;

import static app.cymenia.TrackingManagerTest.arrived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import app.coordinator.InAppView;
import com.zennemex.love_coffee.MainActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import minevel.core.MinevelSdk;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import testing.App;
import testing.Backend;
import testing.Dart;

/** A page in a tracked WebView talking to the CymeNiaMobileSDK bridge, and campaigns the socket pushes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // 2 px a dp
public class JsBridgeTest {
    /**
     * Static so the app start, the Dart configure call and the wait for readiness happen once for
     * all tests in this class.
     */
    static MainActivity main;
    static api.Tracker tracker;

    @Before
    public void start() throws Exception {
        // Later tests return here and reuse the ready SDK and tracker.
        if (main != null) {
            return;
        }
        // Set before the activity is built and the SDK is configured through Dart.
        App.pointSdkAt(Backend.url() + "/config");
        main = Robolectric.buildActivity(MainActivity.class, App.startIntent(null)).setup().get();
        new Dart(main.flutterEngine.getDartExecutor().getBinaryMessenger())
                .call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        // Polls for up to 15 s for the Ready state, and the tracker is taken only after that.
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Ready, 15000));
        tracker = minevel.MinevelSdk.getInstance().getCymeNiaSdk();
    }

    /** A WebView the app hands to the tracker, with the settings the bridge needs; its bridge object. */
    static JsBridge trackedPage(WebView page) {
        // These settings are in place before the page is handed to the tracker.
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setDatabaseEnabled(true);
        main.addContentView(page, new ViewGroup.LayoutParams(-1, -1));
        // Idling the main looper lets the queued hand-over run. Only after that is an interface
        // named CymeNiaMobileSDK registered on the page, and the cast fails if something else
        // holds that name.
        tracker.queueWebViewLog(page);
        shadowOf(Looper.getMainLooper()).idle();
        return (JsBridge) shadowOf(page).getJavascriptInterface("CymeNiaMobileSDK");
    }

    /** The reply the page got last, decoded from the script loaded into it: {id, payload}. */
    static String[] lastReply(WebView page) {
        // A null URL, or one not of the form javascript: eval(atob('...')), gives two nulls, so
        // polling in replyTo keeps waiting instead of failing.
        String url = shadowOf(page).getLastLoadedUrl();
        Matcher outer = url == null ? null : Pattern.compile("^javascript: eval\\(atob\\('(.*)'\\)\\)$").matcher(url);
        if (outer == null || !outer.matches()) {
            return new String[] {null, null};
        }
        String script = new String(Base64.getDecoder().decode(outer.group(1)), StandardCharsets.UTF_8);
        // The decoded script must be a single __zc.socket.dispatch call with a quoted id and a
        // base64 payload; any other script fails the assertion here.
        Matcher call = Pattern.compile("^__zc\\.socket\\.dispatch\\(\"(.*)\", '(.*)'\\)$").matcher(script);
        assertTrue(script, call.matches());
        return new String[] {call.group(1), new String(Base64.getDecoder().decode(call.group(2)), StandardCharsets.UTF_8)};
    }

    static JSONObject replyTo(WebView page, String id) throws Exception {
        // Polls until the newest reply carries this id, then decodes that payload into an object.
        assertTrue("no reply to " + id, Dart.idleUntil(() -> id.equals(lastReply(page)[0]), 15000));
        return new JSONObject(lastReply(page)[1]);
    }

    @Test
    public void pageGetsTheInitHandshakeAndSendsConversionAndEmits() throws Exception {
        WebView page = new WebView(main);
        JsBridge bridge = trackedPage(page);
        JSONObject pageData = new JSONObject().put("page_types", new JSONArray().put("product")).put("url", "https://lovecoffee.example/p/guji");
        // The page call carries an id, which the reply will echo, and page data whose page_types
        // decide which init the test backend sees.
        bridge.page(new JSONObject().put("id", "p1").put("data", pageData.toString()).toString());
        JSONObject order = new JSONObject("{\"id\":\"order-1\",\"name\":\"Checkout\",\"price\":9.5,\"currency\":\"EUR\",\"item_count\":2,"
                + "\"coupon_codes\":[\"UPSIZE\"],\"items\":[{\"id\":\"guji\",\"name\":\"Guji\",\"url\":\"/p/guji\",\"price\":4.75,\"count\":2}]}");
        // The conversion is sent right away, before any init acknowledgement has come back, to
        // show that it is held until then.
        bridge.conversion(new JSONObject().put("data", order.toString()).toString());

        JSONObject ids = replyTo(page, "p1");
        JSONObject init = TrackingManagerTest.initFor("product");
        // The page receives exactly the reply object that the backend gave to the init.
        assertEquals(init.getJSONObject("reply").toString(), ids.toString());
        assertEquals("https://lovecoffee.example/p/guji", init.getJSONObject("data").getString("url"));
        SessionStorage storage = new SessionStorage(minevel.MinevelSdk.getInstance().getApplication());
        assertEquals(ids.getString("uuid"), storage.getString("cymeNiaUuid"));
        assertEquals(ids.getString("usid"), storage.getString("cymeNiaUsid"));
        assertEquals(ids.getString("sid"), storage.getString("cymeNiaSid"));

        // the conversion waited for the init acknowledgement
        assertTrue(Dart.idleUntil(() -> !arrived("conversion").isEmpty(), 15000));
        JSONObject conversion = arrived("conversion").get(0);
        // The conversion's at is no earlier than the init's, which shows the ordering.
        assertTrue(conversion.getLong("at") >= init.getLong("at"));
        assertEquals("UPSIZE", conversion.getJSONObject("data").getJSONArray("coupon_codes").getString(0));
        // A delta of 0 requires the item price to pass through unchanged.
        assertEquals(4.75, conversion.getJSONObject("data").getJSONArray("items").getJSONObject(0).getDouble("price"), 0);
        assertEquals(2, conversion.getJSONObject("data").getInt("item_count"));

        bridge.emit(new JSONObject().put("id", "e1").put("name", "coupon_view").put("args", new JSONObject().put("code", "UPSIZE")).toString());
        // An emit with an id is answered with the event name and a received count, which is 1
        // here.
        assertEquals("{\"event\":\"coupon_view\",\"received\":1}", replyTo(page, "e1").toString());
        // Without an id no reply is sent, and a plain string in args arrives as the record's data.
        // The newest reply therefore stays e1, as checked at the end.
        bridge.emit("{\"name\":\"coupon_view\",\"args\":\"UPSIZE-2\"}");
        assertTrue(Dart.idleUntil(() -> arrived("coupon_view").size() == 2, 15000));
        assertEquals("UPSIZE-2", arrived("coupon_view").get(1).getString("data"));
        assertEquals("e1", lastReply(page)[0]);
    }

    @Test
    public void malformedBridgeCallsAndPagesNoLongerTrackedAreIgnored() throws Exception {
        WebView page = new WebView(main);
        JsBridge bridge = trackedPage(page);
        // Each call lacks something: no input at all, no id, no data, empty data, no name, or not
        // JSON. None of them may load a reply into the page.
        bridge.page(null);
        bridge.page("{\"data\":\"{}\"}");
        bridge.page("{\"id\":\"p2\"}");
        bridge.conversion("{\"data\":\"\"}");
        bridge.emit("{\"id\":\"e2\"}");
        bridge.emit("not json");
        // a native screen is tracked now: this page's calls no longer count
        tracker.queueActivityWithoutView(main, TrackingManagerTest.screenTypes("menu"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the native screen takes over, neither this emit nor this page call may reach the
        // backend or produce a reply.
        bridge.emit("{\"name\":\"stale_click\"}");
        bridge.page(new JSONObject().put("id", "p3").put("data", "{\"page_types\":[\"stale\"]}").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Null means nothing was ever loaded into the page, which covers every call above.
        assertEquals(null, shadowOf(page).getLastLoadedUrl());
        // Scans every record that arrived("") returns for the stale event name or the stale page
        // type.
        for (JSONObject e : arrived("")) {
            assertTrue(e.toString(), !e.getString("event").equals("stale_click") && !e.toString().contains("stale"));
        }
    }

    @Test
    public void externalCampaignFromTheSocketIsShownInApp() throws Exception {
        // A native screen is tracked and its init is awaited before any campaign is sent.
        tracker.queueActivityWithoutView(main, TrackingManagerTest.screenTypes("home"));
        TrackingManagerTest.initFor("home");
        sendCampaign(7101);
        ViewGroup content = main.findViewById(android.R.id.content);
        // Polls the activity's content view until one of its children is an InAppView.
        assertTrue("campaign not shown", Dart.idleUntil(() -> {
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof InAppView) {
                    return true;
                }
            }
            return false;
        }, 15000));

        // its top margin, 16 dp, is 32 px on this screen, and stays so when the next campaign joins the pool
        app.coordinator.InAppManager inApp = app.coordinator.SdkCoordinator.getInstance(main).inAppManager;
        assertEquals(32, pooled(inApp).get(7101L).topMargin(), 0);
        sendCampaign(7102);
        assertTrue(Dart.idleUntil(() -> pooled(inApp).containsKey(7102L), 15000));
        assertEquals(32, pooled(inApp).get(7101L).topMargin(), 0);
    }

    /** The campaigns the in-app manager holds, by id. */
    static java.util.Map<Long, app.inapp.model.Campaign> pooled(app.coordinator.InAppManager inApp) {
        // Reads the manager's private campaigns map by reflection, so it depends on the field
        // keeping that name.
        return ReflectionHelpers.getField(inApp, "campaigns");
    }

    static void sendCampaign(int id) throws Exception {
        // Posts {"campaign": id} to the test backend's socket endpoint and requires a 200. Whether
        // the campaign arrives is checked by the caller's polling.
        HttpURLConnection post = (HttpURLConnection) new URL(Backend.url() + "/_socket/external_campaign").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"campaign\":" + id + "}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }
}
