/*
 * Uploads a device location to the cloud (connect/antitheft, report_location) with the signed-in
 * user's headers, and answers the HTTP status of the upload: 200 when the cloud took it, a
 * negative value when there are no headers (no signed-in user) or the request got no answer.
 */
package com.lantavia.antitheft.sdk

import android.content.Context
import android.location.Location
import com.bd.android.shared.velroro.BdCloudComm
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import connect.login.ApiHeaders
import org.json.JSONObject

object CloudMessageManager {

    fun sendLocation(context: Context, location: Location): Int {
        val headers = ApiHeaders.create(EvroVioProvider.appId) ?: return -3
        val params = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("time", location.time)
        val response = BdCloudComm().request("connect/antitheft", "report_location", params, headers) ?: return -1
        // A JSON-RPC error comes back over HTTP 200 too, so only an answer with a result counts.
        return if (response.resultResponse != null) response.httpResponseCode else -2
    }
}
