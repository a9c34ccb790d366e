/*
 * The launcher activity (APP_MAIN_LAUNCHER_ACTIVITY_CLASS_NAME): the Flutter host, with the two
 * plugins on its engine.
 */
package com.evdavel.oabd.oabd

import com.lantavia.evrovio.EvrovioPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import loki.plugin.LokiMobilePlugin

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(EvrovioPlugin())
        flutterEngine.plugins.add(LokiMobilePlugin())
    }
}
