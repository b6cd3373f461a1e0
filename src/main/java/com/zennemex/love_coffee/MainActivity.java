/*
 * Hosts the Flutter app, registering its plugins and starting the Adjust OAID reader and another
 * SDK at creation. Deep-link URIs from incoming intents are held in pendingDeepLink until
 * flutterEngine is set. They are then sent to Dart on a method channel and to Adjust, and cleared.
 * Dart can also call the custom_app_icon channel to change which launcher alias of the activity is
 * enabled.
 */
package com.zennemex.love_coffee;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.oaid.AdjustOaid;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterFragmentActivity {

    public FlutterEngine flutterEngine;
    /**
     * Holds the latest link not yet delivered; a newer intent with data overwrites it before
     * delivery.
     */
    public Uri pendingDeepLink = null;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        registerIconChannel();
        // Registration needs the engine, so both calls come after it is stored; the dispatch sends
        // nothing unless a link is already waiting.
        dispatchPendingDeepLink();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        minevel.core.MinevelSdk.initialize(getApplication());
        super.onCreate(savedInstanceState);
        storeDeepLink(getIntent());
        AdjustOaid.readOaid(getApplicationContext());
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        storeDeepLink(newIntent);
        dispatchPendingDeepLink();
    }

    // ── App Icon Switching ────────────────────────────────────────────────────────

    public final void switchAppIcon(String newAlias, String currentAlias) {
        // Enables the alias <package>.appicon.<newAlias> first. The old alias then returns to its
        // manifest default state, or, if there is no old alias, the .MainActivity entry is
        // disabled. For newAlias "dark" and no current alias, .appicon.dark turns on and
        // .MainActivity turns off. DONT_KILL_APP keeps the process running through the change.
        PackageManager pm = getPackageManager();

        ComponentName newComponent = new ComponentName(this, getPackageName() + ".appicon." + newAlias);
        pm.setComponentEnabledSetting(newComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        if (currentAlias != null && !currentAlias.isEmpty()) {
            ComponentName currentComponent = new ComponentName(this, getPackageName() + ".appicon." + currentAlias);
            pm.setComponentEnabledSetting(currentComponent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        } else {
            ComponentName mainActivityComponent = new ComponentName(this, getPackageName() + ".MainActivity");
            pm.setComponentEnabledSetting(mainActivityComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    // ── Channel Handlers ──────────────────────────────────────────────────────────

    public final void handleIconMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only setSilentIcon is handled: newAliasName is required and currentAliasName may be
        // absent. Any other method is reported as not implemented.
        switch (call.method) {
            case "setSilentIcon": {
                String newAlias = call.argument("newAliasName");
                String currentAlias = call.argument("currentAliasName");
                if (newAlias != null) {
                    switchAppIcon(newAlias, currentAlias);
                    result.success(null);
                } else {
                    result.error("INVALID_ARGS", "Alias name is required", null);
                }
                break;
            }
            default:
                result.notImplemented();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    public final void dispatchPendingDeepLink() {
        // Both the link and the engine are needed; clearing pendingDeepLink at the end keeps one
        // link from being sent twice.
        if (pendingDeepLink != null && flutterEngine != null) {
            MethodChannel deepLinkChannel = new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(),
                    "adjust.zuscoffee/deepLink"
            );
            deepLinkChannel.invokeMethod("onDeepLink", pendingDeepLink.toString());

            AdjustDeeplink deeplink = new AdjustDeeplink(pendingDeepLink);
            Adjust.processDeeplink(deeplink, this);

            pendingDeepLink = null;
        }
    }

    public final void registerIconChannel() {
        if (flutterEngine != null) {
            new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(),
                    "custom_app_icon"
            ).setMethodCallHandler(this::handleIconMethodCall);
        }
    }

    public final void storeDeepLink(Intent intent) {
        Uri data = intent.getData();
        // Intents without data leave any waiting link untouched.
        if (data != null) {
            pendingDeepLink = data;
        }
    }
}
