// Stand-in for io.flutter.embedding.engine.FlutterEngine (Flutter engine, not on Maven Central):
// the messenger the channels live on, the plugins attached to it, and its lifecycle listeners.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Set<EngineLifecycleListener> engineLifecycleListeners = new CopyOnWriteArraySet<>();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.add(listener);
    }

    public void removeEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.remove(listener);
    }

    /** Tells the listeners, detaches every plugin, and stops the Dart side. */
    public void destroy() {
        for (EngineLifecycleListener listener : engineLifecycleListeners) {
            listener.onEngineWillDestroy();
        }
        pluginRegistry.destroy();
        dartExecutor.onDetachedFromJNI();
    }

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }
}
