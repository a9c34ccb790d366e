/*
 * Registers the app for notification pushes (topic "notification") of an app id and destination
 * once the push token is known, and recognises a notification push among incoming payloads.
 */
package notifications

import android.content.Context
import messages.BaseMessage
import org.json.JSONObject
import push.PushListener
import push.PushManager

class NotificationRegistrar(context: Context) {

    private val pushManager: PushManager = PushManager.run {
        init(context)
        getInstance()
    }

    fun register(appId: String, destination: JSONObject?, listener: PushListener?): Int {
        val key = "notifications|$appId|$destination"
        pushManager.schedule(key, Runnable {
            pushManager.register(
                pushManager.pushId ?: "", pushManager.getPushToken() ?: "", appId, TOPIC, destination, listener
            )
        })
        return 0
    }

    companion object {
        private const val TOPIC = "notification"

        /** A payload whose app_fields name the notification topic, else null. */
        @JvmStatic
        fun parseJson(json: JSONObject?): BaseMessage? {
            val appFields = json?.optJSONObject("app_fields") ?: return null
            if (appFields.optString("topic") != TOPIC) return null
            return BaseMessage().apply { setRawMessage(appFields.toString()) }
        }
    }
}
