package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Android plugins with the engine, in the form the Flutter tool generates
 * (written by hand here, since the Flutter tool is not part of this build).
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.minevel.minevel_flutter.MinevelFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin minevel_flutter, com.minevel.minevel_flutter.MinevelFlutterPlugin", e);
    }
  }
}
