package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.minevel.sdk.MinevelContentProvider;
import com.zennemex.love_coffee.MainActivity;
import minevel.core.MinevelSdk;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does, with the SDK's endpoint setting pointed at the backend stand-in. */
public final class App {
    public final MainActivity activity;
    public final Dart dart;

    private App(MainActivity activity) {
        this.activity = activity;
        this.dart = new Dart(activity.flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    /** Sets the manifest meta-data that names the remote-config endpoint. */
    public static void pointSdkAt(String endpoint) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.minevel.internal.remoteconfig.endpoint", endpoint);
    }

    /** The process start (the manifest's content provider, which Robolectric does not create), then MainActivity. */
    public static App launch(String uri) throws Exception {
        pointSdkAt(Backend.url() + "/config");
        Robolectric.setupContentProvider(MinevelContentProvider.class, "com.zennemex.love_coffee.minevelcontentprovider");
        return new App(Robolectric.buildActivity(MainActivity.class, startIntent(uri)).setup().get());
    }

    /** The launcher's intent, or for a link the ACTION_VIEW intent as the system resolves it
     * (to MainActivity or a launcher alias of it). */
    public static Intent startIntent(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        if (uri == null || uri.isEmpty()) {
            return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        if (target == null || !MainActivity.class.getName().equals(target.activityInfo.targetActivity != null
                ? target.activityInfo.targetActivity : target.activityInfo.name)) {
            throw new AssertionError("no activity of the app opens " + uri);
        }
        return view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** Starts the app and configures the SDK over the channel, waiting until it is Ready. */
    public static App configured() throws Exception {
        App app = launch(null);
        app.dart.call("configure", "{\"appId\":\"lovecoffee\",\"version\":\"1.0.0\"}");
        if (!Dart.idleUntil(() -> MinevelSdk.getState().getValue() == MinevelSdk.SdkStatus.Ready, 15000)) {
            throw new AssertionError("SDK not Ready: " + MinevelSdk.getState().getValue());
        }
        return app;
    }
}
