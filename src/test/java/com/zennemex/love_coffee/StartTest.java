/*
 * Launches MainActivity with and without a link and checks what reaches Dart and Adjust. Links are
 * forwarded on the Adjust deep link channel, configure reaches Ready and a second fetch answers
 * the cached remote config, the id renews and the tracking settings round-trip. The icon channel
 * switches the launcher alias while links keep resolving to the app. Dart records the calls that
 * native code sends it, and deepLinksTo counts them.
 */
package com.zennemex.love_coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import app.coordinator.SdkHelper;
import com.adjust.sdk.Adjust;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.List;
import java.util.Map;
import minevel.core.MinevelSdk;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.App;
import testing.Backend;
import testing.Dart;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Counts onDeepLink calls for exactly this URI on the Adjust deep link channel, so a link
     * dispatched twice would count as 2.
     */
    private static long deepLinksTo(Dart dart, String uri) {
        return dart.sentToDart().stream()
                .filter(c -> c.channel.equals("adjust.zuscoffee/deepLink") && c.method.equals("onDeepLink") && uri.equals(c.arguments))
                .count();
    }

    @Test
    public void launchConfigureAndIds() throws Exception {
        App app = App.launch("lovecoffee://menu/latte");
        Dart dart = app.dart;
        // the launch link reaches Dart once the engine exists, and Adjust
        assertEquals(1, deepLinksTo(dart, "lovecoffee://menu/latte"));
        assertTrue(Adjust.getProcessedDeeplinks().toString().contains("lovecoffee://menu/latte"));
        // Once the launch link has been delivered, nothing is left in pendingDeepLink.
        assertEquals(null, app.activity.pendingDeepLink);

        // a link that the SDK opens resolves to the running MainActivity (singleTop: a new intent) and is dispatched
        shadowOf(app.activity.getApplication()).checkActivities(true);
        SdkHelper.openDeepLink(app.activity.getApplicationContext(), "lovecoffee://rewards", null);
        Intent opened = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.activity.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        // Robolectric does not deliver the started intent itself, so onNewIntent is called by
        // hand, as the running singleTop activity would receive it.
        app.activity.onNewIntent(opened);
        assertEquals(1, deepLinksTo(dart, "lovecoffee://rewards"));
        assertTrue(Adjust.getProcessedDeeplinks().toString().contains("lovecoffee://rewards"));
        // one without data leaves nothing pending
        app.activity.onNewIntent(new Intent());
        assertEquals(null, app.activity.pendingDeepLink);

        dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\",\"senderId\":\"1234\"}");
        assertTrue(Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Ready, 15000));
        // Several config requests may already have been made, and this count is the baseline for
        // the cached fetch below.
        int fetched = Backend.received("/config/lovecoffee.json").size();
        assertTrue(fetched >= 1);
        // a fetch that is not forced, inside the cool-down, answers the cached config
        Object[] cached = new Object[1];
        // cached is a one-slot array so the callback lambda can set it, and force=false asks for
        // the cached answer.
        minevel.MinevelSdk.getInstance().getRemoteConfigClient().fetchRemoteConfig(app.activity, "lovecoffee", false,
                config -> cached[0] = config, null);
        assertTrue(Dart.idleUntil(() -> cached[0] != null, 5000));
        // An unchanged request count proves that the second fetch answered without a network
        // request.
        assertEquals(fetched, Backend.received("/config/lovecoffee.json").size());

        Object id = dart.call("getMinevelId", "{}").value;
        assertNotNull(id);
        // An empty config object is rejected with ILLEGAL_ARGUMENT.
        assertEquals("ILLEGAL_ARGUMENT", dart.call("setDataTrackingConfig", "{\"config\":\"{}\"}").errorCode);
        // The tracking config travels as a JSON string inside the arguments, hence the escaped
        // quotes.
        dart.call("setDataTrackingConfig", "{\"config\":\"{\\\"default\\\":{\\\"collectLocation\\\":true,\\\"collectAaid\\\":false}}\"}");
        dart.call("renewMinevelId", "{}");
        Object renewed = dart.call("getMinevelId", "{}").value;
        assertNotNull(renewed);
        assertNotEquals(id, renewed);
        // getDataTrackingConfig answers a JSON string, and the values set above come back under
        // default.
        JSONObject tracking = new JSONObject((String) dart.call("getDataTrackingConfig", "{}").value);
        assertTrue(tracking.toString(), tracking.getJSONObject("default").getBoolean("collectLocation"));
        assertFalse(tracking.getJSONObject("default").getBoolean("collectAaid"));

        Dart.Reply universal = dart.call("setUniversalLinkDomains", "{}");
        assertEquals("NOT_SUPPORTED", universal.errorCode);
    }

    /** The one enabled launcher entry of the app. */
    private static ComponentName launcherEntry(PackageManager pm) {
        // Limiting the query to the app's package keeps other launchers out, and asserting a
        // single entry proves that the alias switch left only one enabled.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zennemex.love_coffee");
        List<ResolveInfo> entries = pm.queryIntentActivities(main, 0);
        assertEquals(1, entries.size());
        return new ComponentName(entries.get(0).activityInfo.packageName, entries.get(0).activityInfo.name);
    }

    /** A link resolves to exactly one entry of the app and, started from it, reaches Dart. */
    private static void linkOpensApp(App app, String uri) {
        // A BROWSABLE view intent for the app's package must resolve to exactly one activity,
        // whichever alias is enabled.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage("com.zennemex.love_coffee");
        assertEquals(1, app.activity.getPackageManager().queryIntentActivities(view, 0).size());
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.activity.startActivity(App.startIntent(uri));
        // The started intent is passed to onNewIntent by hand, as in the first test, so the link
        // reaches Dart.
        app.activity.onNewIntent(shadowOf(app.activity.getApplication()).getNextStartedActivity());
        assertEquals(1, deepLinksTo(app.dart, uri));
    }

    @Test
    public void iconChannelSwitchesAliases() throws Exception {
        App app = App.launch(null);
        PackageManager pm = app.activity.getPackageManager();
        ComponentName dark = new ComponentName(app.activity, "com.zennemex.love_coffee.appicon.Dark");
        ComponentName main = new ComponentName(app.activity, "com.zennemex.love_coffee.MainActivity");

        // A null errorCode means success, after which the Dark alias is enabled and MainActivity
        // is disabled.
        assertEquals(null, app.dart.call("custom_app_icon", "setSilentIcon", "{\"newAliasName\":\"Dark\"}").errorCode);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dark));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));

        assertEquals(dark, launcherEntry(pm));
        linkOpensApp(app, "lovecoffee://menu/dark");
        // and back to the standard icon, then Dark again
        app.dart.call("custom_app_icon", "setSilentIcon", "{\"newAliasName\":\"Default\",\"currentAliasName\":\"Dark\"}");
        // Switching back leaves Dark in the manifest's default state rather than explicitly
        // disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(dark));
        // The launcher entry is now the Default alias rather than MainActivity.
        assertEquals(new ComponentName(app.activity, "com.zennemex.love_coffee.appicon.Default"), launcherEntry(pm));
        linkOpensApp(app, "lovecoffee://menu/default");
        app.dart.call("custom_app_icon", "setSilentIcon", "{\"newAliasName\":\"Dark\",\"currentAliasName\":\"Default\"}");
        assertEquals(dark, launcherEntry(pm));
        linkOpensApp(app, "lovecoffee://menu/dark-again");

        // A call without newAliasName answers INVALID_ARGS, and setLoudIcon is not implemented on
        // this channel.
        assertEquals("INVALID_ARGS", app.dart.call("custom_app_icon", "setSilentIcon", "{\"currentAliasName\":\"Dark\"}").errorCode);
        assertTrue(app.dart.call("custom_app_icon", "setLoudIcon", "{}").notImplemented);
    }
}
