/*
 * The primary plugin's bridge helper: the plugin's own channel is set up by the plugin itself, so
 * the helper only records the engine attachment in the log.
 */
package plugin

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.embedding.engine.plugins.FlutterPlugin

class EpaasBridgeHelperImpl : EpaasBridgeHelper {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "EpaasBridgeHelper - onAttachedToEngine: ${flutterPluginBinding.flutterEngine}")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "EpaasBridgeHelper - onDetachedFromEngine: ${binding.flutterEngine}")
    }
}
