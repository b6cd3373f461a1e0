/*
 * Drives the SDK's Tracker under Robolectric and checks what a local test backend received on its
 * behaviour socket and in its device-backend uploads. The @Before runs its setup once per class,
 * guarded by the static main field. It starts the main activity and builds a second activity
 * around a tall ScrollView. It logs a screen and an action before the SDK is configured, then
 * configures the SDK through a Dart call and waits for Ready. The tests share those static
 * controllers and the tracker, so name ordering runs a_ first, since it stops both activities. The
 * helpers poll the backend over HTTP and turn its JSON into plain strings the assertions compare.
 */
package app.cymenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import androidx.fragment.app.FragmentActivity;
import api.ActionType;
import api.ScreenType;
import api.Tracker;
import api.ViewAttributes;
import com.zennemex.love_coffee.MainActivity;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import minevel.core.MinevelSdk;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.App;
import testing.Backend;
import testing.Dart;

/** Native screens and actions logged through the SDK's Tracker, as they reach the behaviour socket. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a_ runs first: it sends the app to the background
public class TrackingManagerTest {
    /**
     * Static so the one-time setup in start carries over between test methods; a non-null value
     * marks that setup as done.
     */
    static ActivityController<MainActivity> main;
    static ActivityController<Activity> screen;
    /**
     * The only child added below is at least 3000 tall, which leaves room for the 500 scroll in
     * the a_ test.
     */
    static ScrollView list;
    static Tracker tracker;

    /** What the behaviour socket received for one event, oldest first. */
    static List<JSONObject> arrived(String event) {
        // Each call fetches the whole history for the event, so repeated polls see earlier
        // payloads again.
        try (java.io.InputStream in = new URL(Backend.url() + "/_socket?event=" + event).openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                list.add(all.getJSONObject(i));
            }
            return list;
        } catch (Exception e) {
            // Rethrown unchecked so the helper can be used inside the lambdas given to
            // Dart.idleUntil.
            throw new RuntimeException(e);
        }
    }

    /** The first init whose page types are these, waiting for it. */
    static JSONObject initFor(String... types) throws Exception {
        // A one-element array lets the lambda hand back the match, because captured locals must be
        // effectively final.
        JSONObject[] found = new JSONObject[1];
        Dart.idleUntil(() -> {
            for (JSONObject init : arrived("init")) {
                // Both sides are compared as serialized JSON arrays, so order and count must
                // match: ["payment","checkout"] would not satisfy initFor("checkout", "payment").
                // A missing page_types becomes "null", which never matches.
                if (String.valueOf(init.optJSONObject("data").optJSONArray("page_types")).equals(new JSONArray(Arrays.asList(types)).toString())) {
                    found[0] = init;
                    return true;
                }
            }
            return false;
        }, 15000);
        // The result of idleUntil is not checked; this assertion is what fails once the 15 s wait
        // ends without a match.
        assertTrue("no init for " + Arrays.toString(types), found[0] != null);
        return found[0];
    }

    /** Screen types of the mobile_screen_viewed events uploaded to the device backend. */
    static List<String> screensViewed() throws Exception {
        List<String> found = new ArrayList<>();
        for (JSONObject request : Backend.received("/dback")) {
            JSONArray events = request.getJSONObject("body").getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("eventName").equals("mobile_screen_viewed")) {
                    // Keeps the screen_types array as JSON text, e.g. ["product_list"], which is
                    // the form the tests search for.
                    found.add(events.getJSONObject(i).getJSONObject("parameters").getJSONArray("screen_types").toString());
                }
            }
        }
        return found;
    }

    /** Every behaviour sent, in order (the 10 s flush timer may have sent some in an earlier batch). */
    static List<String> behaviours() {
        List<String> kinds = new ArrayList<>();
        try {
            for (JSONObject batch : arrived("user_behavior")) {
                JSONArray events = batch.getJSONArray("data");
                for (int i = 0; i < events.length(); i++) {
                    // Each element of data is itself a JSON string, so it is parsed a second time
                    // into a positional array.
                    JSONArray e = new JSONArray(events.getString(i));
                    // Builds "key state WxH n" from the first key of element 1, element 2,
                    // elements 3 and 4, and element 6. The a_ test expects the last number to be 0
                    // before the scroll and 500 after it.
                    kinds.add(e.getJSONObject(1).keys().next() + " " + e.getString(2) + " " + e.getInt(3) + "x" + e.getInt(4) + " " + e.getInt(6));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return kinds;
    }

    static ViewAttributes screenTypes(String... names) {
        List<ScreenType> types = new ArrayList<>();
        for (String name : names) {
            types.add(new ScreenType(name));
        }
        // Keeps the names in argument order, which is the order initFor later matches against
        // page_types.
        return new ViewAttributes(types);
    }

    /** Starts the app, logs a screen and an action before the SDK is configured, then configures it. */
    @Before
    public void start() throws Exception {
        if (main != null) {
            return;
        }
        // Set before the activity is built so the SDK reads its config from the test backend.
        App.pointSdkAt(Backend.url() + "/config");
        main = Robolectric.buildActivity(MainActivity.class, App.startIntent(null)).setup();
        screen = Robolectric.buildActivity(Activity.class).setup();
        list = new ScrollView(screen.get());
        View content = new View(screen.get());
        content.setMinimumHeight(3000);
        list.addView(content);
        screen.get().setContentView(list);
        // Runs pending layout and lifecycle work so the ScrollView has a size before the tracker
        // sees it.
        shadowOf(Looper.getMainLooper()).idle();

        tracker = minevel.MinevelSdk.getInstance().getCymeNiaSdk();
        // The screen and the action are logged while the SDK is still unconfigured; the a_ test
        // checks that both still reach the socket after Ready.
        tracker.queueActivityLog(screen.get(), list, screenTypes("product_list"));
        tracker.logAction(ActionType.DidAddToCart);
        shadowOf(Looper.getMainLooper()).idle();
        new Dart(main.get().flutterEngine.getDartExecutor().getBinaryMessenger())
                .call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        // If Ready never comes within 15 s, setup fails and so does every test.
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Ready, 15000));
    }

    @Test
    public void a_screenLoggedBeforeConfigureConnectsSendsViewActionAndVisibility() throws Exception {
        JSONObject init = initFor("product_list");
        assertEquals("/lovecoffee-key", init.getString("namespace"));
        assertEquals(1.0, init.getJSONObject("data").getDouble("scale_x"), 0.001);
        // Waits for both a cart_button_click and a minevel_id event before the stored ids are
        // read.
        assertTrue(Dart.idleUntil(() -> !arrived("cart_button_click").isEmpty() && !arrived("minevel_id").isEmpty(), 15000));
        // the ids the server gave are kept
        SessionStorage storage = new SessionStorage(minevel.MinevelSdk.getInstance().getApplication());
        // The ids are stored asynchronously, so this polls for the sid before comparing it with
        // the init reply.
        assertTrue(Dart.idleUntil(() -> storage.getString("cymeNiaSid") != null, 5000));
        assertEquals(init.getJSONObject("reply").getString("uuid"), storage.getString("cymeNiaUuid"));
        assertEquals(init.getJSONObject("reply").getString("sid"), storage.getString("cymeNiaSid"));
        assertTrue(Dart.idleUntil(() -> {
            try {
                return screensViewed().contains("[\"product_list\"]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000));

        // a scroll (once the last behaviour is 250 ms old), then the app goes to the background
        long t = System.currentTimeMillis();
        // Lets about 300 ms pass, capped at 1 s, so the last behaviour is older than 250 ms before
        // the scroll.
        Dart.idleUntil(() -> System.currentTimeMillis() - t > 300, 1000);
        list.scrollTo(0, 500);
        // A scroll alone does not notify listeners here; the observer callback is invoked by
        // reflection instead.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged"); // as a frame does
        // Stopping both activities puts the app in the background, which is what produces the
        // hidden visibility behaviour awaited below.
        main.pause().stop();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Dart.idleUntil(() -> behaviours().toString().contains("hidden"), 15000));
        List<String> kinds = behaviours();
        View content = list.getChildAt(0);
        // Uses the content view's laid-out size, which is how the behaviour strings encode size.
        String size = content.getWidth() + "x" + content.getHeight();
        assertEquals(3000, content.getHeight());
        assertTrue(kinds.toString(), kinds.contains("visibility visible " + size + " 0"));
        assertTrue(kinds.toString(), kinds.contains("scroll visible " + size + " 500"));
        // The hidden event must be the last one sent and must carry offset 500, so it follows the
        // scroll.
        assertEquals("visibility hidden " + size + " 500", kinds.get(kinds.size() - 1));
    }

    @Test
    public void b_fragmentsWithAndWithoutViewSendTheirScreens() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        androidx.fragment.app.Fragment cart = new androidx.fragment.app.Fragment();
        // commitNow attaches the fragment synchronously, so it is added before the tracker is
        // given it.
        host.getSupportFragmentManager().beginTransaction().add(cart, "cart").commitNow();
        tracker.queueSupportFragmentWithoutView(cart, screenTypes("cart"));
        initFor("cart");

        ScrollView form = new ScrollView(host);
        // A framework Fragment that is never attached, paired with a fresh ScrollView, still
        // yields an init with both types in order.
        tracker.queueFragmentLog(new android.app.Fragment(), form, screenTypes("checkout", "payment"));
        initFor("checkout", "payment");
        assertTrue(Dart.idleUntil(() -> {
            try {
                // containsAll does not depend on the order of the uploads, only on both screen
                // lists being present.
                return screensViewed().containsAll(List.of("[\"cart\"]", "[\"checkout\",\"payment\"]"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000));
    }
}
