// Stand-in for io.flutter.plugin.common.PluginRegistry (Flutter engine, not on Maven Central): only
// the activity-result and permission-result callbacks that plugins register on their
// ActivityPluginBinding.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        /** True when the listener handled the result. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
