// Stand-in for io.flutter.embedding.engine.plugins.PluginRegistry (Flutter engine, not on Maven
// Central): the plugins of one engine, reached through FlutterEngine.getPlugins().
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine (and to its activity, if any); a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    void remove(Class<? extends FlutterPlugin> pluginClass);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
