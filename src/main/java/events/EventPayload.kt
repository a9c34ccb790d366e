/*
 * The app_fields of a connect push event, as ConnectPushHandler hands them to its subclass.
 */
package events

import org.json.JSONObject

data class EventPayload(val payload: JSONObject)
