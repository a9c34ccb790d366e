// Stand-in for io.flutter.embedding.android.FlutterActivity (Flutter engine, not on Maven Central):
// an activity (a ComponentActivity, which the host-activity handlers take) that creates its own
// FlutterEngine, attaches the engine's plugins to itself, lets a subclass configure the engine, and
// destroys the engine with itself. There is no Flutter view.
package io.flutter.embedding.android;

import androidx.activity.ComponentActivity;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends ComponentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called from onCreate once the engine exists; subclasses add their plugins here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getActivityControlSurface().detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
