/*
 * Follows the primary plugin's engine attachment.
 */
package plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

interface EpaasBridgeHelper {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding)
}
