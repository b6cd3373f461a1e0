// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding of the Flutter embedding
// (not served on Maven). The code only receives it, and the engine stand-in attaches no activity to
// plugins, so it has no members here.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityPluginBinding {
}
