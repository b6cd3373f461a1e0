/*
 * Runs the retail-media ad calls end to end: loadAds, loadCategoryAds and searchAds are each
 * issued with a Recorder delegate, and the test waits until the delegate sees stop. Each test then
 * checks three things: the JSON body the backend logged under the ads path, the parsed response
 * passed to onEvent, and the "sponsored_ads_showed" record taken from the SDK's event LiveData.
 * Impression batches are checked separately, once releaseSdks sends them to the events path. The
 * activity, its Dart channel, the observer flag and the tracked list are static and shared by
 * every test method, so tests compare sizes or read the newest entry instead of assuming empty
 * lists.
 */
package ads.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ads.model.BannerAd;
import ads.model.PostBannerAdsResponse;
import ads.model.PostProductAdsResponse;
import ads.model.Product;
import ads.model.ProductAd;
import app.prefs.PreferenceStore;
import com.zennemex.love_coffee.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import minevel.core.ErrorCode;
import minevel.core.MinevelSdk;
import minevel.core.SdkDelegate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

/** Retail-media ad requests through the facade's ads provider, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a0 runs before the SDK is configured
public class SponsoredAdsBridgeTest {
    /**
     * Paths under which the backend logs what it receives: ADS collects ad requests, EVENTS the
     * impression batches sent later.
     */
    static final String ADS = "/rmn/v0/proxy/ads";
    static final String EVENTS = "/rmn-events/v0/proxy/events";
    /**
     * Built by the first boot call and reused afterwards, because the activity and its Flutter
     * engine are created only once per class.
     */
    private static Dart dart;
    /**
     * Filled by the observer from configure; it keeps records from earlier tests, so tests read
     * its last element or compare its size before and after.
     */
    private static final List<MinevelSdk.EventRecord> tracked = new ArrayList<>();
    /**
     * Keeps observeForever to a single registration; a second observer would add each showed event
     * to tracked twice.
     */
    private static boolean observing;

    /** Records what a delegate gets, in order. */
    static final class Recorder extends SdkDelegate {
        /**
         * Callbacks in arrival order: a served request gives [start, event, stop], a call refused
         * before sending gives [error, stop], and a failed request gives [start, error, stop].
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Last payload given to onEvent; tests cast it to the banner or product response type
         * according to the call made.
         */
        Object event;
        ErrorCode error;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onEvent(Object e) {
            calls.add("event");
            event = e;
        }

        @Override
        public void onError(ErrorCode code, String message, Throwable cause) {
            calls.add("error");
            error = code;
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        /**
         * Polled by await: stop is the one callback every outcome in these tests ends with,
         * success or error.
         */
        boolean stopped() {
            return calls.contains("stop");
        }
    }

    static MainActivity activity;

    /** Starts the app as Android does, once for the class. */
    static Dart boot() throws Exception {
        // Each test method gets a fresh package manager: point the SDK at the backend every time.
        App.pointSdkAt(Backend.url() + "/config");
        // Only the first call builds the activity; the SDK URL above is set again on every call
        // because the package manager is new for each method.
        if (dart == null) {
            activity = Robolectric.buildActivity(MainActivity.class, App.startIntent(null)).setup().get();
            // Wraps the engine's binary messenger so the test can invoke channel methods the way
            // the Dart side would.
            dart = new Dart(activity.flutterEngine.getDartExecutor().getBinaryMessenger());
        }
        return dart;
    }

    /**
     * Configures the SDK from the Dart side and waits until it is Ready. Robolectric empties the
     * shared preferences (where the fetched remote config lives) before each test method, while
     * the SDK's singletons stay: configure again whenever the retail-media section is gone.
     */
    static void configure() throws Exception {
        // Registers the event observer on the first configure only; later calls find the flag set
        // and skip it.
        if (!observing) {
            observing = true;
            minevel.MinevelSdk.getInstance().getEventLiveData().observeForever(e -> {
                // LiveData may hold null, and only showed events matter here; every other event
                // name is ignored.
                if (e != null && "sponsored_ads_showed".equals(e.eventName)) {
                    tracked.add(e);
                }
            });
        }
        // A stored retail-media config means an earlier test already configured the SDK in this
        // run; then configure is skipped.
        if (new PreferenceStore(minevel.MinevelSdk.getInstance().getAppContext()).getRmnConfig() == null) {
            dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
            // Waits up to 15000 ms for both conditions together, so no test goes on with a Ready
            // SDK whose retail-media config has not been written yet.
            assertTrue(Dart.idleUntil(() -> minevel.MinevelSdk.getInstance().getStateLiveData().getValue() == MinevelSdk.SdkStatus.Ready
                    && new PreferenceStore(minevel.MinevelSdk.getInstance().getAppContext()).getRmnConfig() != null, 15000));
        }
    }

    @Before
    public void start() throws Exception {
        boot();
    }

    static Recorder await(Recorder r) throws Exception {
        // Fails if stop does not arrive within 15000 ms; the message lists the callbacks received
        // so far.
        assertTrue(r.calls.toString(), Dart.idleUntil(r::stopped, 15000));
        return r;
    }

    @Test
    public void a0_beforeConfigureEachCallFailsAtOnce() throws Exception {
        List<Recorder> recorders = Arrays.asList(new Recorder(), new Recorder(), new Recorder());
        // The assertions follow the three calls with no waiting, so each error and stop must reach
        // its delegate before the call returns.
        MinevelSdk.shared.getRmn().loadAds(101, 2, recorders.get(0));
        MinevelSdk.shared.getRmn().loadCategoryAds("Coffee", 201, 2, new ArrayList<>(), recorders.get(1));
        MinevelSdk.shared.getRmn().searchAds("arabica", 201, 2, new ArrayList<>(), recorders.get(2));
        for (Recorder r : recorders) {
            assertEquals(Arrays.asList("error", "stop"), r.calls);
            assertEquals(ErrorCode.ModuleNotInitialized, r.error);
        }
        // None of the three refused calls reached the network: the ads log is still empty.
        assertTrue(Backend.received(ADS).isEmpty());
    }

    @Test
    public void loadAdsPostsParsesRecordsImpressionsAndTracks() throws Exception {
        configure();
        MinevelSdk.shared.startSession(); // a new visit: each ad counts one impression again
        // Snapshot of earlier requests, so the new one is found by index: with 3 logged before,
        // this call's body is posted.get(3).
        int before = Backend.received(ADS).size();
        Recorder r = new Recorder();
        MinevelSdk.shared.getRmn().loadAds(101, 2, r);
        await(r);
        assertEquals(Arrays.asList("start", "event", "stop"), r.calls);

        List<JSONObject> posted = Backend.received(ADS);
        assertEquals(before + 1, posted.size());
        JSONObject body = posted.get(before).getJSONObject("body");
        // The call passes only placement 101 and max 2; marketplace_id 7 is added by the SDK from
        // its configuration.
        assertEquals(7, body.getInt("marketplace_id"));
        assertEquals(101, body.getJSONArray("placements").getJSONObject(0).getInt("placement_id"));
        assertEquals(2, body.getInt("max_ads"));
        // The customer id sent is the session id itself, so both fields must hold the same string.
        assertEquals(body.getString("session_id"), body.getJSONObject("customer").getString("customer_id"));
        assertEquals("android", body.getJSONObject("customer").getString("device_type"));

        // loadAds answers with a banner response, unlike the category and search calls, which
        // yield product responses.
        PostBannerAdsResponse response = (PostBannerAdsResponse) r.event;
        assertTrue(response.getRequestId().startsWith("rmn-req-"));
        List<BannerAd> ads = response.getPlacements().get(0).getAds();
        assertEquals(2, ads.size());
        assertEquals(5101, ads.get(0).creativeId);
        // The product id of this banner ad reads as the same digits as its creative id, here 5101
        // and "5101".
        assertEquals("5101", ads.get(0).getProductId());
        assertEquals("lovecoffee://promo/roastery-week", ads.get(0).redirect.url);
        assertEquals(2, ads.get(1).getPosition());

        // The newest showed record belongs to this request, as the request_id check below
        // confirms.
        MinevelSdk.EventRecord showed = tracked.get(tracked.size() - 1);
        JSONObject p = showed.eventInfo;
        assertEquals(response.getRequestId(), p.getString("request_id"));
        assertEquals(7, p.getInt("marketplace_id"));
        assertEquals(101, p.getInt("placement_id"));
        assertTrue(p.getLong("req_ts") > 0); // the time the request started
        // The id lists follow ad order: first ad 5101 with campaign 31, second ad 5102 with
        // campaign 32.
        assertEquals("[\"ad-b-5101\",\"ad-b-5102\"]", p.getJSONArray("ad_ids").toString());
        assertEquals("[31,32]", p.getJSONArray("campaign_ids").toString());
        assertEquals("[\"5101\",\"5102\"]", p.getJSONArray("product_ids").toString());
        // user_agent is a JSON object serialized into a string, so it is parsed a second time.
        JSONObject userAgent = new JSONObject(p.getString("user_agent"));
        assertEquals("flutter", userAgent.getString("sdk_type"));
        assertEquals("1.0.0", userAgent.getString("app_version"));

        // The impressions are queued; the app going to the background sends them.
        int sent = Backend.received(EVENTS).size();
        minevel.MinevelSdk.getInstance().releaseSdks();
        // Uses the received helper because a lambda here cannot throw Backend's checked exception.
        assertTrue(Dart.idleUntil(() -> received(EVENTS).size() > sent, 10000));
        JSONArray events = received(EVENTS).get(sent).getJSONObject("body").getJSONArray("events");
        // One impression per ad returned: two ads, two events.
        assertEquals(2, events.length());
        assertEquals("impression", events.getJSONObject(0).getString("event_type"));
        assertEquals("ad-b-5101", events.getJSONObject(0).getString("ad_id"));
        // Each event carries the misc value of its own ad.
        assertEquals("banner|gooseneck", events.getJSONObject(1).getString("misc"));
    }

    @Test
    public void loadCategoryAdsSendsCategoryAndPageProducts() throws Exception {
        configure();
        List<Product> onPage = new ArrayList<>();
        // The product's category path is a list; it is sent joined with " > ", as checked below.
        onPage.add(new Product("cb-house-1kg", "House Blend", "", "", Arrays.asList("Coffee", "Beans", "Blends"), 0f, 0f, "", "", ""));
        Recorder r = new Recorder();
        MinevelSdk.shared.getRmn().loadCategoryAds("Coffee > Beans", 201, 3, onPage, r);
        await(r);
        JSONObject body = last(ADS).getJSONObject("body");
        assertEquals("Coffee > Beans", body.getString("category"));
        // Worked example: ["Coffee", "Beans", "Blends"] becomes "Coffee > Beans > Blends", sent
        // with the product id.
        assertEquals("{\"category\":\"Coffee > Beans > Blends\",\"id\":\"cb-house-1kg\"}", body.getJSONArray("products").getJSONObject(0).toString());
        assertEquals(3, body.getInt("max_ads"));
        List<ProductAd> ads = ((PostProductAdsResponse) r.event).getPlacements().get(0).getAds();
        assertEquals(Arrays.asList("cb-ethiopia-250", "cb-kenya-250"), Arrays.asList(ads.get(0).getProductId(), ads.get(1).getProductId()));
        JSONObject p = tracked.get(tracked.size() - 1).eventInfo;
        assertEquals(((PostProductAdsResponse) r.event).getRequestId(), p.getString("request_id"));
        assertEquals("[\"cb-ethiopia-250\",\"cb-kenya-250\"]", p.getJSONArray("product_ids").toString());
        assertEquals("[\"sp|ethiopia\",\"sp|kenya\"]", p.getJSONArray("miscs").toString());
        assertTrue(p.getLong("req_ts") > 0);
    }

    @Test
    public void searchAdsSendsKeyword() throws Exception {
        configure();
        Recorder r = new Recorder();
        MinevelSdk.shared.getRmn().searchAds("Arabica", 201, 2, new ArrayList<>(), r);
        await(r);
        JSONObject body = last(ADS).getJSONObject("body");
        assertEquals("Arabica", body.getString("search"));
        // A keyword request carries search and no category key at all.
        assertFalse(body.has("category"));
        List<ProductAd> ads = ((PostProductAdsResponse) r.event).getPlacements().get(0).getAds();
        assertEquals(2, ads.size());
        assertEquals("cg-decaf-500", ads.get(1).getProductId());
        JSONObject p = tracked.get(tracked.size() - 1).eventInfo;
        assertEquals(201, p.getInt("placement_id"));
        assertEquals("[\"ad-p-9001\",\"ad-p-9003\"]", p.getJSONArray("ad_ids").toString());
        // Positions are the ads' places in the placement, starting at 1.
        assertEquals("[1,2]", p.getJSONArray("positions").toString());
        assertTrue(p.getLong("req_ts") > 0);
    }

    @Test
    public void errorStatusAndNoFillReachTheDelegate() throws Exception {
        configure();
        int showed = tracked.size();
        Recorder unknownPlacement = new Recorder();
        // Placement 999 is unknown to the backend: the request is sent (start arrives first), then
        // NotFound comes through onError.
        MinevelSdk.shared.getRmn().loadAds(999, 1, unknownPlacement);
        await(unknownPlacement);
        assertEquals(Arrays.asList("start", "error", "stop"), unknownPlacement.calls);
        assertEquals(ErrorCode.NotFound, unknownPlacement.error);

        Recorder noFill = new Recorder();
        // The keyword "tea" gets no ads back; that surfaces as ErrorCode.Unknown with no event
        // delivered.
        MinevelSdk.shared.getRmn().searchAds("tea", 201, 2, new ArrayList<>(), noFill);
        await(noFill);
        assertEquals(ErrorCode.Unknown, noFill.error);
        assertNull(noFill.event);
        // Neither failure produced a showed record: tracked has the same size as before.
        assertEquals(showed, tracked.size());
    }

    @Test
    public void impressionsFollowTheAppToForegroundAndBackground() throws Exception {
        configure();
        MinevelSdk.shared.startSession(); // a new visit: what was queued goes, each ad counts again
        await(load(101, 3)); // one request queue: what startSession sent has arrived by now
        int sent = received(EVENTS).size();
        await(load(101, 3)); // same visit: no second impression
        minevel.MinevelSdk.getInstance().releaseSdks(); // background: the queue is sent
        // Exactly one new batch: the second load in the same visit added no impressions, so
        // nothing else was queued.
        assertTrue(Dart.idleUntil(() -> received(EVENTS).size() == sent + 1, 10000));
        MinevelSdk.shared.startSession();
        await(load(101, 3));
        minevel.MinevelSdk.getInstance().releaseSdks();
        assertTrue(Dart.idleUntil(() -> received(EVENTS).size() == sent + 2, 10000));
        // Both batches hold the same three impressions, one per ad of placement 101, showing each
        // visit counts them afresh.
        for (int i = sent; i < sent + 2; i++) {
            JSONArray events = received(EVENTS).get(i).getJSONObject("body").getJSONArray("events");
            assertEquals(3, events.length());
            assertEquals("ad-b-5103", events.getJSONObject(2).getString("ad_id"));
            assertEquals(7, events.getJSONObject(2).getInt("marketplace_id"));
        }
    }

    /**
     * Starts a banner request without waiting; callers pass the result to await.
     */
    static Recorder load(int placement, int quantity) {
        Recorder r = new Recorder();
        MinevelSdk.shared.getRmn().loadAds(placement, quantity, r);
        return r;
    }

    /**
     * The most recent body logged under a path; fails with an index error when none was received.
     */
    static JSONObject last(String path) {
        List<JSONObject> all = received(path);
        return all.get(all.size() - 1);
    }

    /**
     * Rethrows Backend's checked exception unchecked, so this can be called inside idleUntil
     * lambdas.
     */
    static List<JSONObject> received(String path) {
        try {
            return Backend.received(path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
