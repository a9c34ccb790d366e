// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityControlSurface (Flutter engine,
// not on Maven Central): how the host activity (FlutterActivity) attaches itself to the engine's
// plugins and hands them its results.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

public interface ActivityControlSurface {
    /** Attaches every ActivityAware plugin (and those added later) to activity, detaching an earlier one first. */
    void attachToActivity(Activity activity);

    void detachFromActivity();

    /** Passes the result to the plugins' listeners; true when one of them handled it. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
