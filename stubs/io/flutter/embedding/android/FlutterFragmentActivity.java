// Stand-in for io.flutter.embedding.android.FlutterFragmentActivity of the Flutter embedding (not served on Maven).
// Like Flutter, which attaches its engine when the FlutterFragment starts (after the activity's onCreate has
// returned), it creates the FlutterEngine on the first onStart, hands it to configureFlutterEngine and keeps it
// (getFlutterEngine); the engine is destroyed with the activity.
package io.flutter.embedding.android;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine engine;

    @Override
    protected void onStart() {
        super.onStart();
        if (engine == null) {
            engine = new FlutterEngine(this);
            configureFlutterEngine(engine);
        }
    }

    @Override
    protected void onDestroy() {
        if (engine != null) {
            engine.destroy();
            engine = null;
        }
        super.onDestroy();
    }

    /** Hook for the subclass to register plugins and channels on the new engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
