/*
 * When testing is enabled, turns incoming push JSON into PushEvent records that are kept in memory
 * in arrival order.
 */
package push

import com.bd.android.shared.BDUtils
import org.json.JSONObject

internal object PushTestingManager {
    var testingEnabled = false
    val events = mutableListOf<PushEvent>()

    @JvmStatic
    fun recordPushEvent(content: JSONObject) {
        // Disabled by default, so nothing is recorded unless testingEnabled is set first.
        if(!testingEnabled) {
            return
        }

        val data = content.optJSONObject("app_fields")
        if(data == null) {
            BDUtils.logDebugError("PushTestingManager",
                    "Error processing event for testing:$content")
            return
        }

        // Notification pushes are keyed by notification_params.notification_subtype and all others
        // by app_fields.event, and a missing timestamp becomes 0 through optLong.
        if(data.optString("topic") == "notification") {
            val notificationParams = data.optJSONObject("notification_params")
            if(notificationParams==null) {
                BDUtils.logDebugError("PushTestingManager",
                        "Error processing notification event for testing:$content")
                return
            }
            PushEvent(notificationParams.optString("notification_subtype"), data.optLong("timestamp"), data)
                    .let {
                        events.add(it)
                    }
        } else {
           val event = PushEvent(data.optString("event"), data.optLong("timestamp"), data)
            events.add(event)
        }
    }

    /**
     * appFields holds the whole app_fields object, not just the fields used for the id.
     */
    data class PushEvent(val id: String, val timestamp: Long, val appFields: JSONObject)
}
