// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityAware (Flutter engine, not on
// Maven Central): a plugin that is told when the engine's activity comes and goes.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
