/*
 * Drives the push SDK from a received message to what the user does with it, under Robolectric.
 * Each test builds a message with push, hands it to receive, reads back the posted notification
 * with shown, and fires its pending intents with send. It then checks the activity that was
 * started, the events uploaded to the backend and the calls the app sent towards Dart. The app and
 * its Dart player live in PushTesting, which start() prepares before each test. The helpers
 * frameTitle and click read and tap the carousel's expanded view through RemoteViews' private
 * fields, and reply walks a quick-reply push through its input activity.
 */
package coordinator;

import static com.minevel.sdk.push.fcm.PushTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.*;
import android.view.ViewGroup;
import android.widget.*;
import app.R;
import com.minevel.aiqua.sdk.QuickReplyActivity;
import com.minevel.sdk.push.fcm.PushTesting;
import com.zennemex.love_coffee.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import testing.Dart;

/** What the user does with a shown push: tap it or its buttons, swipe it away, browse a carousel, answer it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTesting.QueueingJobScheduler.class)
public class PushNotificationTest {
    @Before
    public void start() throws Exception {
        PushTesting.start();
        // Each call pops one started activity, so the loop empties the queue. Later
        // getNextStartedActivity calls then return only what this test's intents started, not what
        // setup started.
        while (shadowOf(context()).getNextStartedActivity() != null) {
            // earlier starts are not this test's
        }
    }

    /**
     * The most recent call the app sent to Dart; it throws if nothing has been sent yet.
     */
    static BinaryMessenger.SentCall lastToDart() {
        List<BinaryMessenger.SentCall> calls = app.dart.sentToDart();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void tapOpensTheDeepLinkTracksAndTellsDartOnceItListens() throws Exception {
        // The third argument of push is appended as extra JSON fields, so it starts with a comma.
        // A push without pileUp is shown under the shared id 281739.
        receive(push(901, "basic", ",\"deepLink\":\"lovecoffee://offers\",\"qgPayload\":{\"offer\":\"latte\"}"));
        send(shown(281739).contentIntent);
        Intent opened = shadowOf(context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("lovecoffee://offers", opened.getDataString());
        assertEquals("latte", opened.getStringExtra("offer"));
        // Tapping the notification also cancels it.
        assertNull(shown(281739));
        assertFalse(uploaded("notification_clicked", "901").isEmpty());

        // Dart listens only now: the click is handed over then.
        assertNull(app.dart.call("setNotificationListener", "{}").errorCode);
        // The handed-over click is the latest call to Dart, and its arguments carry the qgPayload
        // fields.
        assertEquals("onNotificationClicked", lastToDart().method);
        assertTrue(String.valueOf(lastToDart().arguments).contains("\"offer\":\"latte\""));

        // No deep link: the app's launcher screen.
        receive(push(902, "basic", ""));
        // This reuses the shared id, so it replaces the earlier notification at the same place.
        send(shown(281739).contentIntent);
        assertEquals(MainActivity.class.getName(), shadowOf(context()).getNextStartedActivity().getComponent().getClassName());
        // The listener is already set, so this click reaches Dart at once, with no second
        // setNotificationListener call.
        assertTrue(String.valueOf(lastToDart().arguments).contains("902"));
    }

    @Test
    public void dismissTracksAndSwipingAwayShowsTheDripPush() throws Exception {
        receive(push(911, "basic", ",\"actions\":[{\"actionId\":\"7\",\"title\":\"Not now\",\"deepLink\":\"notify://dismiss\"}]"));
        Notification n = shown(281739);
        assertEquals("Not now", n.actions[0].title.toString());
        send(n.actions[0].actionIntent);
        assertNull(shown(281739));
        assertFalse(uploaded("qg_notification_dismissed", "911").isEmpty());
        // one piled up under its own id is the one cleared
        receive(push(914, "basic", ",\"pileUp\":true,\"actions\":[{\"title\":\"Not now\",\"deepLink\":\"notify://dismiss\"}]"));
        // The pileUp push sits under its own id 914, and its dismiss clears that id.
        send(shown(914).actions[0].actionIntent);
        assertNull(shown(914));

        // The nested push is embedded as the raw JSON value of qgDripPush. Swiping 912 away,
        // through its deleteIntent, posts 913 under the same id.
        receive(push(912, "basic", ",\"qgDripPush\":" + push(913, "basic", "")));
        assertEquals("Latte 912", shown(281739).extras.getString(Notification.EXTRA_TITLE));
        send(shown(281739).deleteIntent);
        assertEquals("Latte 913", shown(281739).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(uploaded("drip_notification_shown", "").isEmpty());
    }

    @Test
    public void carouselBrowsesToTheNextAndPreviousFrame() throws Exception {
        String items = "";
        for (String t : new String[] {"one", "two", "three"}) {
            // Each item gets a leading comma, so substring(1) below drops the first one and leaves
            // a valid array of three.
            items += ",{\"image\":\"" + image(t) + "\",\"title\":\"" + t + "\",\"deepLink\":\"lovecoffee://" + t + "\"}";
        }
        receive(push(921, "carousel", ",\"carousel\":[" + items.substring(1) + "]"));
        assertEquals("one", frameTitle());
        click(R.id.push_next);
        assertEquals("two", frameTitle());
        click(R.id.push_prev);
        // Going back twice from "two" passes "one" and wraps around to "three", so browsing cycles
        // at both ends.
        click(R.id.push_prev);
        assertEquals("three", frameTitle());
        assertFalse(uploaded("notification_browsed", "921").isEmpty());

        // Tapping the image opens the deep link of the frame that is showing, here "three".
        click(R.id.push_image);
        assertEquals("lovecoffee://three", shadowOf(context()).getNextStartedActivity().getDataString());
        assertFalse(uploaded("qg_carousel_clicked", "\"title\":\"three\"").isEmpty());
    }

    static String frameTitle() {
        // The expanded RemoteViews is inflated into a throwaway parent on each call, and shown()
        // is read again each time, so it sees the notification as it was re-posted after the last
        // click.
        ViewGroup frame = (ViewGroup) shown(281739).bigContentView.apply(context(), new FrameLayout(context()));
        return ((TextView) frame.findViewById(R.id.push_title)).getText().toString();
    }

    /** Taps a view of the frame: the pending intent the notification's views carry for it goes out. */
    static void click(int id) throws Exception {
        // RemoteViews keeps its click handlers in mActions as SetOnClickResponse entries holding a
        // view id and a response. The first entry for the id has its PendingIntent sent.
        for (Object action : (List<?>) ReflectionHelpers.getField(shown(281739).bigContentView, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == id) {
                send(ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mPendingIntent"));
                return;
            }
        }
        // No click handler is registered for that view id.
        throw new AssertionError("no click on " + id);
    }

    @Test
    public void copyCodeAndQuickRepliesFillTheProfile() throws Exception {
        // A copyText push puts qgTextToCopy on the clipboard and shows qgToast when tapped, and it
        // leaves the notification in place.
        receive(push(931, "copyText", ",\"qgPayload\":{\"qgTextToCopy\":\"LATTE50\",\"qgToast\":\"Code copied\"}"));
        send(shown(281739).contentIntent);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LATTE50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast is posted to the main looper, so it shows only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(281739));

        // fetchEmail and fetchPhone pushes open QuickReplyActivity, and the typed answer ends up
        // in the user profile.
        reply(push(932, "fetchEmail", ""), "ana@example.com");
        reply(push(933, "fetchPhone", ",\"pileUp\":true"), "+351900000");
        assertNull(shown(933));
        assertFalse(uploaded("notification_clicked", "933").isEmpty());
        // Profile values go up asynchronously, so the test polls for up to 20 s, flushing on each
        // try.
        assertTrue(Dart.idleUntil(() -> profileHas("email", "ana@example.com"), 20000));
        assertTrue(Dart.idleUntil(() -> profileHas("phoneNo", "+351900000"), 20000));
    }

    /** Flushes, then looks for the value in what the profile batches sent so far. */
    static boolean profileHas(String key, String value) {
        try {
            // The flush pushes pending profile changes out before profileSent is read. Checked
            // exceptions are wrapped because BooleanSupplier cannot throw them.
            PushTesting.app.dart.call("flush", "{}");
            return value.equals(profileSent().optString(key));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void reply(String message, String answer) throws Exception {
        receive(message);
        // This taps the first posted notification rather than looking one up by id.
        send(shadowOf(notifications()).getAllNotifications().get(0).contentIntent);
        Intent ask = shadowOf(context()).getNextStartedActivity();
        assertEquals(QuickReplyActivity.class.getName(), ask.getComponent().getClassName());
        QuickReplyActivity activity = Robolectric.buildActivity(QuickReplyActivity.class, ask).setup().get();
        // The form is the first child of the content view: child 0 is the label, 1 the input and 2
        // the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("2 for 1", ((TextView) form.getChildAt(0)).getText().toString());
        ((EditText) form.getChildAt(1)).setText(answer);
        form.getChildAt(2).performClick();
        // Submitting the answer finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
