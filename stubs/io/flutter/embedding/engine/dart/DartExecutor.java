// Stand-in for io.flutter.embedding.engine.dart.DartExecutor (Flutter engine, not on Maven
// Central). There is no Dart VM: the "Dart" is whoever uses the messenger's host API, so the
// executor counts as running from the engine's creation until the engine is destroyed.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private volatile boolean isExecutingDart = true;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public boolean isExecutingDart() {
        return isExecutingDart;
    }

    /** Called by FlutterEngine.destroy(). */
    public void onDetachedFromJNI() {
        isExecutingDart = false;
    }
}
