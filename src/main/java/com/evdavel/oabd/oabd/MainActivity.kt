/*
 * The launcher activity (APP_MAIN_LAUNCHER_ACTIVITY_CLASS_NAME): the Flutter host, with the two
 * plugins on its engine and the host-activity handlers, each on a method channel named after its
 * class (the code gives them no channel names); a call no handler takes answers notImplemented.
 * AlteNoMethodHandler, the limited channel, likewise answers on a channel named after its class.
 * A tapped notification's "payload" (the launch intent, or a new one) goes to NotificationsHandler.
 */
package com.evdavel.oabd.oabd

import android.content.Intent
import app.alteno.AlteNoMethodHandler
import app.permission.PermissionHandler
import app.usage.UsageStatsPlugin
import com.lantavia.evrovio.EvrovioPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import loki.plugin.LokiMobilePlugin
import notifications2.NotificationsHandler
import org.koin.core.context.GlobalContext
import unnamed.FileSaveHandler
import unnamed.MiscHandler
import yw.ActivityPlugin

class MainActivity : FlutterActivity() {

    private val permissionHandler = PermissionHandler()
    private var alteNoMethodHandler: AlteNoMethodHandler? = null
    private val notificationsHandler by lazy { NotificationsHandler(applicationContext) }
    private var notificationsChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(EvrovioPlugin())
        flutterEngine.plugins.add(LokiMobilePlugin())
        val handlers = listOf<ActivityPlugin>(
            permissionHandler,
            UsageStatsPlugin(GlobalContext.get().get()),
            FileSaveHandler(),
            MiscHandler(),
            notificationsHandler
        )
        for (handler in handlers) {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, handler.javaClass.simpleName)
            if (handler === notificationsHandler) notificationsChannel = channel
            channel.setMethodCallHandler { call, result ->
                if (!handler.handleMethodCall(call, result, this, channel)) {
                    result.notImplemented()
                }
            }
        }
        val koin = GlobalContext.get()
        alteNoMethodHandler = AlteNoMethodHandler(koin.get(), koin.get()).also {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AlteNoMethodHandler::class.java.simpleName)
                .setMethodCallHandler(it)
        }
        notificationsHandler.handleIncomingIntentNotificationPayload(intent, notificationsChannel)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        notificationsHandler.handleIncomingIntentNotificationPayload(intent, notificationsChannel)
    }

    override fun onDestroy() {
        alteNoMethodHandler?.dispose()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
