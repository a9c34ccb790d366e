/*
 * Routes notification payloads from Android intents to the Dart side over a method channel. Until
 * Dart calls readyToHandleNotificationsPayloads, intent payloads are stored through
 * NotificationsOfflineJsonFilesManager. After that call they are sent directly. The ready call
 * also reads any stored payloads and sends them in one batch. The resolving flag keeps overlapping
 * ready calls from starting a second read. Background work runs on the main dispatcher through
 * pendingJobs, which cancelPending cancels.
 */
package notifications2

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import yw.ActivityPlugin
import app.notifications.NotificationsOfflineJsonFilesManager
import utils.JobTracker
import logging.Logger

class NotificationsHandler(val context: Context) : ActivityPlugin {
    companion object {
        private val tag = NotificationsHandler::class.java.simpleName
    }

    /**
     * Created on first use, so nothing is built until a payload is stored or a ready call checks
     * for stored data.
     */
    private val handler by lazy { NotificationsOfflineJsonFilesManager(context) }
    private val pendingJobs = JobTracker()

    /**
     * True from the start of a stored-payload flush until its callback runs or no stored data is
     * found.
     */
    private var resolving = false

    // Once the Dart side is ready, incoming payloads are forwarded directly instead of being stored
    var readyReceived = false

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        // Returning false tells the caller this plugin does not handle the method.
        val resolvedMethod = NotificationMethod.findByMethodName(call.method) ?: return false

        return when (resolvedMethod) {
            NotificationMethod.READY_TO_HANDLE_NOTIFICATIONS_PAYLOADS -> {
                // Set before the flush starts, so payloads arriving during it go out directly
                // instead of being stored again.
                readyReceived = true
                if (!resolving) {
                    resolving = true
                    pendingJobs.launch(Dispatchers.Main) {
                        // If nothing is stored, the flag is cleared at once in the else branch.
                        if (handler.hasNotificationPayloadJsonData()) {
                            handler.readAndSendNotificationPayloadJsonStrings { jsonStrings ->
                                jsonStrings?.let {
                                    try {
                                        val args = HashMap<String, Any>()
                                        args["payloads"] = jsonStrings
                                        channel?.invokeMethod("notificationsPayloads", args)
                                    } catch (exception: Exception) {
                                        Logger.error(
                                            tag,
                                            "Notifications Payload - invokeMethod - on demand - error: ",
                                            exception
                                        )
                                    }
                                }
                                // Cleared even when the callback gets null, so a later ready call
                                // can flush again.
                                resolving = false
                            }
                        } else {
                            resolving = false
                        }
                    }
                }
                // Answers the call immediately, before the flush finishes.
                result.success(true)
                true
            }
        }
    }

    fun cancelPending() {
        pendingJobs.cancel()
    }

    fun handleIncomingIntentNotificationPayload(intent: Intent?, channel: MethodChannel?) {
        // A null intent, a missing "payload" extra or a blank string is ignored.
        intent ?: return

        val jsonString = intent.extras?.getString("payload")
        jsonString?.let { json ->
            if (json.isNotBlank()) {
                Logger.debug(tag, "Notifications Payload - json data: $json")

                if (readyReceived) {
                    Logger.debug(tag, "Notifications Payload - data flow - direct")
                    try {
                        val args = HashMap<String, Any>()
                        // A one-element list keeps the same "payloads" shape that the
                        // stored-payload flush sends.
                        args["payloads"] = listOf(json)
                        channel?.invokeMethod("notificationsPayloads", args)
                    } catch (exception: Exception) {
                        Logger.error(
                            tag,
                            "Notifications Payload - invokeMethod - direct - error: ",
                            exception
                        )
                    }
                } else {
                    Logger.debug(tag, "Notifications Payload - data flow - storing")
                    // Stored payloads wait for the next ready call's flush.
                    pendingJobs.launch(Dispatchers.Main) {
                        handler.storeNotificationPayloadJsonString(json)
                    }
                }
            }
        }
    }
}
