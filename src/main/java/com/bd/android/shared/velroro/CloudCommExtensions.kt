/*
 * Turns the shared cloud comm's CloudError into the JSON-RPC body that BdCloudCommResponse reads:
 * {"error":{"code":..,"message":..,"data":..}}, with data as an object when it holds one.
 */
package com.bd.android.shared.velroro

import cloud.sydalor.CloudError
import org.json.JSONObject

fun CloudError.toJSON(): JSONObject {
    val error = JSONObject().put("code", code).put("message", message)
    if (data != null) error.put("data", runCatching { JSONObject(data) }.getOrDefault(data))
    return JSONObject().put("error", error)
}
