// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (Flutter engine,
// not on Maven Central): the activity an ActivityAware plugin is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void removeActivityResultListener(PluginRegistry.ActivityResultListener listener);
}
