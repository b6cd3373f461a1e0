/*
 * Runs in-app campaigns end to end in one test. That test boots the activity, configures the SDK
 * over the Dart channel, waits for the campaigns to arrive in the manager's history, and then
 * calls the scenario helpers in a fixed order. Each helper logs events through "logEvent", waits
 * for the campaign view under the activity's content view and acts on it, by touch or click or by
 * calling its JavaScript bridge objects directly. It then reads the outcome back from the local
 * event store and the stored history. A second test calls isCampaignEligible directly with
 * hand-built campaign JSON to check conditions, time windows, caps, intervals and preconditions.
 */
package app.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.gif.BadgeDraggableLayout;
import app.gif.GiosgView;
import app.gif.InAppLayout;
import app.gif.InAppWebContainer;
import app.gif.InAppWebView;
import app.gif.InAppWebView2;
import app.inapp.model.Campaign;
import java.util.ArrayList;
import java.util.List;
import model.LoggedEvent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import com.zennemex.love_coffee.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import testing.App;
import testing.Backend;
import testing.Dart;

/**
 * In-app campaigns from the user server (backend stand-in, data/inapp-lovecoffee.json): matched on the events Dart
 * logs, shown on the resumed activity by kind, acted on and closed, as the pages would call their bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppCampaignsTest {
    // One app start, in one test: Robolectric gives every test a new Application, and the SDK's singletons keep the
    // first one's preferences.
    private static ActivityController<MainActivity> controller;
    /**
     * Set once by the end-to-end test and read by every helper it calls.
     */
    private static MainActivity activity;
    private static Dart dart;
    private static InAppManager manager;

    private static void log(String eventName, String parameters) throws Exception {
        // The JSON is built by concatenation, so parameters must already be JSON text; a null
        // errorCode means the channel call succeeded.
        assertNull(dart.call("logEvent", "{\"eventName\":\"" + eventName + "\",\"parameters\":" + parameters + "}").errorCode);
    }

    /** The parameters of the events logged under a name for a campaign, newest first. */
    private static List<JSONObject> logged(String eventName, long notificationId) throws Exception {
        // Scans every stored event from time 0 and keeps the ones matching both the name and
        // parameters.notificationId.
        List<JSONObject> found = new ArrayList<>();
        for (LoggedEvent e : app.events.EventStore.getInstance().getEventsSince(0)) {
            JSONObject parameters = new JSONObject(e.getPayload()).optJSONObject("parameters");
            // Events without a parameters object are skipped; optLong returns 0 when the key is
            // missing, so such events never match a real id.
            if (eventName.equals(e.getName()) && parameters != null && parameters.optLong("notificationId") == notificationId) {
                found.add(parameters);
            }
        }
        return found;
    }

    /** The newest of those events carrying a key. */
    private static JSONObject loggedWith(String eventName, long notificationId, String key) throws Exception {
        for (JSONObject parameters : logged(eventName, notificationId)) {
            // Returns the first match that holds the key, e.g. the click carrying deepLink rather
            // than one carrying buttonIndex.
            if (parameters.has(key)) {
                return parameters;
            }
        }
        throw new AssertionError(eventName + " " + notificationId + " with " + key);
    }

    private static void awaitLogged(String eventName, long notificationId) throws Exception {
        // Polls for up to 10000 ms; the checked exception from logged is wrapped because the
        // lambda cannot throw it.
        assertTrue(eventName + " " + notificationId, Dart.idleUntil(() -> {
            try {
                return !logged(eventName, notificationId).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000));
    }

    /** The first view of a type inside the campaign view on the activity, null when no campaign is shown. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Class<T> type) {
        // Only direct children of the content view that are InAppView count as a shown campaign;
        // the type is then searched inside that one.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InAppView) {
                return (T) find(content.getChildAt(i), type);
            }
        }
        return null;
    }

    /**
     * Depth-first and in child order: the view itself if it matches, else the first match in its
     * subtree, else null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T awaitShown(Class<T> type) throws Exception {
        // Looks up the view again after the wait, because idleUntil returns only whether the
        // condition held.
        assertTrue(type.getSimpleName() + " not shown", Dart.idleUntil(() -> shown(type) != null, 10000));
        return shown(type);
    }

    private static void tap(View view) {
        // Down then up at the same point, 10 ms apart with no move, so views treat it as a tap and
        // not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Intent nextStarted() {
        // Each call takes the next recorded started intent; calling it before an action clears
        // older ones so the following call returns that action's intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void closed() throws Exception {
        // View.class matches any view, so this waits until no InAppView is left under the content
        // view.
        assertTrue("still shown", Dart.idleUntil(() -> shown(View.class) == null, 5000));
    }

    @Test
    public void campaignsFromTheUserServerAreMatchedShownActedOnAndClosed() throws Exception {
        App.pointSdkAt(Backend.url() + "/config");
        controller = Robolectric.buildActivity(MainActivity.class, App.startIntent(null)).setup();
        activity = controller.get();
        dart = new Dart(activity.flutterEngine.getDartExecutor().getBinaryMessenger());
        dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        // Waits up to 15000 ms for the SDK state to reach Ready after configure.
        assertTrue(Dart.idleUntil(() -> minevel.core.MinevelSdk.getState().getValue() == minevel.core.MinevelSdk.SdkStatus.Ready, 15000));
        manager = SdkCoordinator.getInstance(activity).inAppManager;
        // Campaign 101 appearing in the history shows the user-server answer was received; 107 in
        // that answer must have been left out for this user.
        assertTrue("campaigns not received", Dart.idleUntil(() -> manager.loadHistory().containsKey(101L), 15000));
        assertFalse("not for this user", manager.loadHistory().containsKey(107L));

        // The order matters: helpers rely on what earlier ones logged, showed or closed. For
        // example, dragToTrashCloses expects campaign 101 to have been shown three times by then.
        badgeWithPreconditionOpensItsDeepLink();
        badgeWithBubbleShowsOnMatchingEventExpandsIsClickedAndClosed();
        templateCreativeLoadsItsLayoutPageAndActsThroughTheAndroidBridge();
        htmlCampaignActsThroughAiqMobileSdkAndClosesForever();
        creativeStudioShowsOnStartCountsClicksAndClosesOnExit();
        controlGroupRecordsItsImpressionWithoutShowingAndFailuresTryTheNext();
        visibilityAndRemovalOverTheChannel();
        dragToTrashCloses();
        historySurvivesARestartAndANewUserServerAnswer();
        exitPushFromTheUserServerIsSentOnceOnGoingToTheBackground();
    }

    private static void badgeWithBubbleShowsOnMatchingEventExpandsIsClickedAndClosed() throws Exception {
        // An order whose parameters satisfy campaign 101's condition.
        log("coffee_ordered", "{\"price\":7.5}");
        BadgeDraggableLayout badge = awaitShown(BadgeDraggableLayout.class);
        awaitLogged("qg_inapp_displayed", 101);
        // Displaying the campaign added one entry to its stored history.
        assertEquals(1, manager.loadHistory().get(101L).history().size());

        // A tap on the badge icon expands it and logs a toggle with state "open".
        tap(badge.findViewById(app.R.id.badgeView));
        assertTrue(badge.getExpanded());
        awaitLogged("qg_inapp_toggled", 101);
        assertEquals("open", logged("qg_inapp_toggled", 101).get(0).getString("state"));

        // the badge stands at the right edge (its default): the bubble opens to its left, on the screen
        View bubble = badge.findViewById(app.R.id.rightMessageView);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Advances the main looper 500 ms so the bubble has reached its final place before it is
        // measured.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        int[] at = new int[2];
        bubble.getLocationOnScreen(at);
        int width = activity.getWindow().getDecorView().getWidth();
        // The bubble must lie fully inside the window: left edge at or after 0 and right edge at
        // or before the decor width.
        assertTrue(at[0] + " + " + bubble.getWidth() + " in " + width, at[0] >= 0 && at[0] + bubble.getWidth() <= width);
        // Clicking the bubble logs a click with the campaign's call-to-action text and collapses
        // the badge.
        bubble.performClick();
        awaitLogged("qg_inapp_clicked", 101);
        assertEquals("Your 10th coffee is on us!", logged("qg_inapp_clicked", 101).get(0).getString("callToActionText"));
        assertFalse(badge.getExpanded());

        badge.findViewById(app.R.id.closeButton).performClick();
        closed();
        // The close button also logs a click, so campaign 101 now has two.
        assertEquals(2, logged("qg_inapp_clicked", 101).size());
    }

    private static void badgeWithPreconditionOpensItsDeepLink() throws Exception {
        log("coffee_ordered", "{\"price\":4}");
        log("checkout_started", "{}");
        assertFalse("no coffee_ordered >= 5 logged yet, nor price > 5", Dart.idleUntil(() -> shown(View.class) != null, 1000));
        // With a coffee_ordered at price 5 logged, the next checkout_started finds campaign 106
        // eligible.
        log("coffee_ordered", "{\"price\":5}");
        log("checkout_started", "{}");
        View badge = awaitShown(BadgeDraggableLayout.class);
        awaitLogged("qg_inapp_displayed", 106);
        // Clears any earlier started intent so the deep link below is the one read.
        nextStarted();

        tap(badge.findViewById(app.R.id.badgeView));
        // Campaign 106 has no bubble: a tap on its icon opens the deep link at once and logs it
        // with the click.
        assertEquals("lovecoffee://checkout", loggedWith("qg_inapp_clicked", 106, "deepLink").getString("deepLink"));
        assertEquals("lovecoffee://checkout", String.valueOf(nextStarted().getData()));
        closed();
    }

    private static void templateCreativeLoadsItsLayoutPageAndActsThroughTheAndroidBridge() throws Exception {
        log("menu_viewed", "{}");
        InAppLayout layout = awaitShown(InAppLayout.class);
        // The layout's web view is reached through its static reference rather than through the
        // view tree.
        InAppWebView2 web = (InAppWebView2) InAppLayout.sharedWebViewRef.get();
        ShadowWebView page = shadowOf(web);
        // The template's size picks the asset page that gets loaded, here the medium one.
        assertEquals("file:///android_asset/layout_medium.html", page.getLastLoadedUrl());
        String script = new String(RuntimeEnvironment.getApplication().getAssets().open("layout.js").readAllBytes());
        assertTrue(script.contains("function setUpCreative(payload, config, platform)"));

        // Finishing the page makes the layout load a javascript: URL that calls setUpCreative with
        // a Base64 payload, a config object and the platform name.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        String call = page.getLastLoadedUrl();
        // The offset of 15 skips the text setUpCreative(" (13 letters, the parenthesis and the
        // quote), leaving only the Base64 text before ", {.
        String payload = call.substring(call.indexOf("setUpCreative(\"") + 15, call.indexOf("\", {"));
        JSONObject creative = new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP)));
        assertEquals("medium", creative.getJSONObject("template").getString("size"));
        assertTrue(call.contains("{\"backgroundColor\":\"#fff8ef\"}, \"android\")"));

        InAppLayout.JsBridge android = (InAppLayout.JsBridge) page.getJavascriptInterface("Android");
        // Remote image URLs are answered with a local file: URL.
        String image = android.getImageUrl(creative.getJSONObject("template").getJSONObject("html").getJSONObject("image").getString("url"));
        assertTrue(image, image.startsWith("file:"));
        // Both calls are needed before the campaign counts as displayed, becomes visible and
        // expands.
        android.onSetupCreativeCompleted();
        android.onPageLoaded();
        awaitLogged("qg_inapp_displayed", 102);
        assertTrue(Dart.idleUntil(() -> web.getVisibility() == View.VISIBLE, 2000));
        assertTrue(layout.getExpanded());
        assertEquals("open", logged("qg_inapp_toggled", 102).get(0).getString("state"));

        nextStarted();
        // The page sends a zero-based index; the click is logged with buttonIndex 1 along with
        // that button's text.
        android.onActionButtonClicked(0);
        awaitLogged("qg_inapp_clicked", 102);
        JSONObject click = loggedWith("qg_inapp_clicked", 102, "buttonIndex");
        assertEquals(1, click.getInt("buttonIndex"));
        assertEquals("Order now", click.getString("callToActionText"));
        Intent open = nextStarted();
        assertEquals("lovecoffee://order?item=iced-latte", String.valueOf(open.getData()));
        // The button's action carries extras as well as a URI: a promo code rides on the started
        // intent.
        assertEquals("LATTE10", open.getStringExtra("promo"));
        closed();
    }

    private static void htmlCampaignActsThroughAiqMobileSdkAndClosesForever() throws Exception {
        log("cart_viewed", "{}");
        app.gif.InAppView view = awaitShown(app.gif.InAppView.class);
        InAppWebView web = app.gif.InAppView.sharedWebViewRef.get();
        ShadowWebView page = shadowOf(web);
        // The HTML is loaded as data with a base URL; its markup includes the close-kill control.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("aiq-close-kill"));
        // Finishing the page with any URL injects the script that forwards to
        // aiqMobileSdk.sendData.
        page.getWebViewClient().onPageFinished(web, "https://google.com");
        assertTrue(page.getLastLoadedUrl().contains("aiqMobileSdk.sendData(dl, eventName, close, closePermanent)"));
        awaitLogged("qg_inapp_displayed", 103);
        assertTrue(view.getExpanded());

        app.gif.InAppView.JsBridge sdk = (app.gif.InAppView.JsBridge) page.getJavascriptInterface("aiqMobileSdk");
        nextStarted();
        // Arguments are deep link, event name, close and close permanently; the event is logged
        // under the given name and the deep link is opened.
        sdk.sendData("lovecoffee://cart", "free_delivery_tapped", false, false);
        awaitLogged("free_delivery_tapped", 103);
        assertEquals("lovecoffee://cart", loggedWith("qg_inapp_clicked", 103, "deepLink").getString("deepLink"));
        assertEquals("lovecoffee://cart", String.valueOf(nextStarted().getData()));
        closed();

        // The campaign was not closed for good, so the same event shows it again.
        log("cart_viewed", "{}");
        view = awaitShown(app.gif.InAppView.class);
        page = shadowOf(app.gif.InAppView.sharedWebViewRef.get());
        page.getWebViewClient().onPageFinished(app.gif.InAppView.sharedWebViewRef.get(), "https://google.com");
        ((app.gif.InAppView.JsBridge) page.getJavascriptInterface("aiqMobileSdk")).sendData("", "", false, true);
        // The call above, with close permanently set, removes the view.
        closed();
        // The permanent close is kept in history, and matchEvent no longer matches the event that
        // used to show it.
        assertTrue("kept in the stored history", manager.loadHistory().get(103L).closeForever());
        assertFalse(manager.matchEvent("cart_viewed", new JSONObject()));
    }

    private static void creativeStudioShowsOnStartCountsClicksAndClosesOnExit() throws Exception {
        log("rewards_viewed", "{}");
        awaitShown(InAppWebContainer.class);
        GiosgView web = InAppWebContainer.webViewRef.get();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page loads the interaction's live script with a version query.
        assertTrue(load.data, load.data.contains("/creative/id/spin-the-wheel/live.js?aiq_v=3"));

        GiosgView.JsBridge android = (GiosgView.JsBridge) shadowOf(web).getJavascriptInterface("Android");
        // The interaction's start event is what marks campaign 104 as displayed and makes the web
        // view visible.
        android.onGiosgInteractionEvent("{\"type\":\"interactiondesigner:start\",\"interactionId\":\"spin-the-wheel\"}");
        awaitLogged("qg_inapp_displayed", 104);
        assertEquals(View.VISIBLE, web.getVisibility());
        // A click event is logged as a campaign click, its elementLabel becoming callToActionText.
        android.onGiosgInteractionEvent("{\"type\":\"interactiondesigner:click\",\"interactionId\":\"spin-the-wheel\","
                + "\"elementLabel\":\"Spin\",\"urlActions\":[{\"type\":\"redirect\",\"targetUrl\":\"https://lovecoffee.example/win\"}]}");
        awaitLogged("qg_inapp_clicked", 104);
        assertEquals("Spin", loggedWith("qg_inapp_clicked", 104, "callToActionText").getString("callToActionText"));
        // The exit event closes the campaign.
        android.onGiosgInteractionEvent("{\"type\":\"interactiondesigner:exit\",\"interactionId\":\"spin-the-wheel\"}");
        closed();
    }

    private static void controlGroupRecordsItsImpressionWithoutShowingAndFailuresTryTheNext() throws Exception {
        // Campaign 105 is for a control group: the match logs aiq_cg_received and adds a history
        // entry, but no view is shown.
        log("store_located", "{}");
        awaitLogged("aiq_cg_received", 105);
        assertNull(shown(View.class));
        assertEquals(1, manager.loadHistory().get(105L).history().size());

        // Campaign 108 matches first but is rejected for its icon; the failure is logged and the
        // next match, 109, is shown instead.
        log("pastry_viewed", "{}");
        awaitLogged("qg_inapp_failed", 108);
        assertEquals("invalid_campaign_icon", logged("qg_inapp_failed", 108).get(0).getString("reason"));
        awaitShown(BadgeDraggableLayout.class);
        awaitLogged("qg_inapp_displayed", 109);
        // Removes the current campaign through the manager directly, not the channel.
        manager.removeCurrentCampaign();
        closed();
    }

    private static void visibilityAndRemovalOverTheChannel() throws Exception {
        log("coffee_ordered", "{\"price\":6}");
        awaitShown(BadgeDraggableLayout.class);
        // Hiding over the channel removes the view; making it visible again shows the same badge
        // back, and removeInAppCampaign closes it.
        assertNull(dart.call("setInAppCampaignVisible", "{\"visible\":false}").errorCode);
        closed();
        assertNull(dart.call("setInAppCampaignVisible", "{\"visible\":true}").errorCode);
        awaitShown(BadgeDraggableLayout.class);
        assertNull(dart.call("removeInAppCampaign", "{}").errorCode);
        closed();
    }

    private static void dragToTrashCloses() throws Exception {
        log("coffee_ordered", "{\"price\":9}");
        BadgeDraggableLayout badge = awaitShown(BadgeDraggableLayout.class);
        View icon = badge.findViewById(app.R.id.badgeView);
        View trash = shown(app.gif.BottomIconView.class);
        // a drag the system cancels ends there: the next touch without a move is a tap
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, -100, 100, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, -100, 100, 0));
        // The trash target is hidden again once the cancelled drag has ended.
        assertEquals(View.GONE, trash.getVisibility());
        // The first tap expands the badge; the second collapses it before the real drag.
        tap(icon);
        assertTrue(badge.getExpanded());
        tap(icon);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Offset from the icon's position in the window (badge plus icon) to the trash view, so a
        // move by (x, y) brings the icon onto the trash.
        float x = trash.getX() - icon.getX() - badge.getX();
        float y = trash.getY() - icon.getY() - badge.getY();
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x, y, 0));
        // The trash target appears while a drag is in progress.
        assertEquals(View.VISIBLE, trash.getVisibility());
        // Releasing over the trash closes the campaign.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        closed();
        // Campaign 101 has been shown three times in all: in the bubble, visibility and drag
        // scenarios.
        assertEquals(3, manager.loadHistory().get(101L).history().size());
    }

    private static void historySurvivesARestartAndANewUserServerAnswer() throws Exception {
        log("store_located", "{}");
        // idleUntil with a condition that never holds simply idles the looper for 300 ms; its
        // result is ignored.
        Dart.idleUntil(() -> false, 300);
        int shownTimes = manager.loadHistory().get(105L).history().size();
        assertTrue(shownTimes > 0);
        // A new manager reads the history stored by the first one, so the counts must match.
        InAppManager restarted = new InAppManager(RuntimeEnvironment.getApplication());
        assertEquals(shownTimes, restarted.loadHistory().get(105L).history().size());
        // Feeding it the cached user-server answer keeps existing counts and still lists campaigns
        // from that answer, such as 104.
        restarted.receiveCampaigns(new UserServer(RuntimeEnvironment.getApplication(), null).getCachedUser());
        assertEquals(shownTimes, restarted.loadHistory().get(105L).history().size());
        assertTrue(restarted.loadHistory().containsKey(104L));
    }

    /**
     * Class name compared with the service of the scheduled exit-push job.
     */
    private static final String NotificationJobIntentServiceName = com.minevel.aiqua.sdk.NotificationJobIntentService.class.getName();

    /**
     * Manager used only for the eligibility checks in matchingRules.
     */
    private static InAppManager judge;

    private static void logLocally(String eventName, String parameters) throws Exception {
        // Writes the event straight into the event store, so no matching runs; it only feeds
        // precondition checks.
        long now = System.currentTimeMillis();
        JSONObject event = new JSONObject().put("eventName", eventName).put("parameters", new JSONObject(parameters));
        app.events.EventStore.getInstance().insert(new LoggedEvent(eventName, now, event));
    }

    private static boolean eligible(String campaign, String eventName, String parameters) throws Exception {
        // Wraps the field list in braces to form the campaign JSON.
        return judge.isCampaignEligible(eventName, new JSONObject(parameters), Campaign.fromJson(new JSONObject("{" + campaign + "}")));
    }

    @Test
    public void matchingRules() throws Exception {
        // Opens the event store when this test runs before anything else has created it.
        if (app.events.EventStore.getInstance() == null) {
            app.events.EventStore.obtainInstance(RuntimeEnvironment.getApplication()).open();
        }
        judge = new InAppManager(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        // Base campaign 900: latte_rated with stars >= 4 or a comment containing "love"; one
        // passing rule is enough.
        String base = "\"notificationId\":900,\"type\":2,\"condition\":{\"eventName\":\"latte_rated\",\"operator\":\"or\","
                + "\"params\":[{\"op\":\">=\",\"param\":\"stars\",\"value\":4},{\"op\":\"contains\",\"param\":\"comment\",\"value\":\"love\"}]}";
        assertTrue(eligible(base, "latte_rated", "{\"stars\":5}"));
        assertTrue(eligible(base, "latte_rated", "{\"stars\":1,\"comment\":\"I love it\"}"));
        assertFalse(eligible(base, "latte_rated", "{\"stars\":1}"));
        assertFalse(eligible(base, "mocha_rated", "{\"stars\":5}"));
        // Times are in seconds: a start one hour from now is not yet active, an end one second ago
        // has passed.
        assertFalse("not started", eligible(base + ",\"startTime\":" + (now / 1000 + 3600), "latte_rated", "{\"stars\":5}"));
        assertFalse("ended", eligible(base + ",\"endTime\":" + (now / 1000 - 1), "latte_rated", "{\"stars\":5}"));
        assertTrue(eligible(base + ",\"showOnce\":true", "latte_rated", "{\"stars\":5}"));
        // A showOnce campaign is refused once it has been closed.
        assertFalse("shown once", eligible(base + ",\"showOnce\":true,\"closed\":true", "latte_rated", "{\"stars\":5}"));
        assertFalse("closed forever", eligible(base + ",\"closeForever\":true", "latte_rated", "{\"stars\":5}"));
        // Two earlier shows, 5 and 4 hours ago.
        String twice = ",\"history\":[" + (now - 5 * hour) + "," + (now - 4 * hour) + "]";
        // maxTimes 2 is reached by the two shows.
        assertFalse("max times", eligible(base + ",\"maxTimes\":2" + twice, "latte_rated", "{\"stars\":5}"));
        // A third show is allowed, and the last show (240 minutes ago) is older than the 60-minute
        // interval.
        assertTrue(eligible(base + ",\"maxTimes\":3,\"intervalMinutes\":60" + twice, "latte_rated", "{\"stars\":5}"));
        // 240 minutes since the last show is less than the 300-minute interval.
        assertFalse("interval", eligible(base + ",\"intervalMinutes\":300" + twice, "latte_rated", "{\"stars\":5}"));
        // totalCap 2 with dailyCap 2 allows two shows within the last two days, and both shows are
        // within that window.
        assertFalse("2 a 2 days", eligible(base + ",\"totalCap\":2,\"dailyCap\":2" + twice, "latte_rated", "{\"stars\":5}"));
        assertTrue(eligible(base + ",\"totalCap\":3,\"dailyCap\":2" + twice, "latte_rated", "{\"stars\":5}"));
        // The same caps allow it when the shows were 80 and 75 hours ago, outside the two-day
        // window.
        assertTrue(eligible(base + ",\"totalCap\":2,\"dailyCap\":2,\"history\":[" + (now - 80 * hour) + "," + (now - 75 * hour) + "]",
                "latte_rated", "{\"stars\":5}"));

        // The precondition asks for a beans_bought with kg >= 1 logged within the last 7 days.
        String pre = base + ",\"precondition\":{\"period\":7,\"conditions\":[{\"eventName\":\"beans_bought\","
                + "\"params\":[{\"op\":\">=\",\"param\":\"kg\",\"value\":1}]}]}";
        // 0.5 kg does not meet the precondition; the 2 kg event logged next does.
        logLocally("beans_bought", "{\"kg\":0.5}");
        assertFalse("precondition", eligible(pre, "latte_rated", "{\"stars\":5}"));
        logLocally("beans_bought", "{\"kg\":2}");
        assertTrue(eligible(pre, "latte_rated", "{\"stars\":5}"));
    }

    private static void exitPushFromTheUserServerIsSentOnceOnGoingToTheBackground() throws Exception {
        // The first exit push from the user-server answer is stored in preferences.
        assertTrue(new app.prefs.PreferenceStore(activity).getFirstExitPush().contains("Your latte is waiting"));
        android.app.job.JobScheduler jobs = activity.getSystemService(android.app.job.JobScheduler.class);
        // Cancels any pending job 1000 so that only a job scheduled by the rounds below can be
        // found.
        jobs.cancel(1000);
        for (int round = 0; round < 2; round++) {
            // Each round sends the app to the background and back; only the first should schedule
            // the exit push through the notification service.
            controller.pause().stop();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            controller.restart().resume();
            Dart.idleUntil(() -> false, 300);
            if (round == 0) {
                assertEquals(NotificationJobIntentServiceName, jobs.getPendingJob(1000).getService().getClassName());
                jobs.cancel(1000);
            }
        }
        // After the second round no job is pending: the push is scheduled once.
        assertNull("sent once", jobs.getPendingJob(1000));
        assertFalse(new app.prefs.PreferenceStore(activity).isPushEnabled());
    }
}
