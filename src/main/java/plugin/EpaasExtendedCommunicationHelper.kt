/*
 * The extended communication of the primary plugin: attached to an engine it opens the evrovio
 * channel and its event channels; it follows the plugin's activity and receives its activity
 * results.
 */
package plugin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

interface EpaasExtendedCommunicationHelper {
    fun attachToEngine(
        context: Context,
        binaryMessenger: BinaryMessenger,
        flutterEngine: FlutterEngine,
        activity: Activity?,
    )

    fun detachFromEngine(flutterEngine: FlutterEngine)

    fun attachToActivity(activity: Activity)

    /**
     * True when the given activity was the attached one and has been cleared.
     */
    fun detachFromActivity(activity: Activity): Boolean

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?)
}
