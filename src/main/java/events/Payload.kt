/*
 * Wraps a JSONObject so that callers read it through the json property.
 */
package events

import org.json.JSONObject

internal class Payload(payload: JSONObject) {
    val json: JSONObject = payload

    companion object
}
