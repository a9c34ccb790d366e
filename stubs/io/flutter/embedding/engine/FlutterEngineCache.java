// Stand-in for io.flutter.embedding.engine.FlutterEngineCache (Flutter engine, not on Maven
// Central): a process-wide map of engines by id.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();

    private final Map<String, FlutterEngine> cachedEngines = new ConcurrentHashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public FlutterEngine get(String engineId) {
        return cachedEngines.get(engineId);
    }

    /** A null engine removes the id. */
    public void put(String engineId, FlutterEngine engine) {
        if (engine != null) {
            cachedEngines.put(engineId, engine);
        } else {
            cachedEngines.remove(engineId);
        }
    }

    public void remove(String engineId) {
        cachedEngines.remove(engineId);
    }
}
