/*
 * Sends a cloud command on the calling thread and passes the response to a callback before
 * returning. Both entry points build a fresh request bound to the provider's app id, set its host,
 * and then send it. They differ only in whether the doRest flag is forwarded to send.
 */
package com.lantavia.evrovio.datasource.services.commands

import com.bd.android.shared.velroro.BdCloudCommResponse
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import cloud.CloudRequest
import org.json.JSONObject

object ConnectApiService {
    @Throws(Exception::class)
    fun request(
        host: String,
        service: String,
        method: String,
        params: JSONObject,
        callback: (result: BdCloudCommResponse?) -> Unit
    ) {
        // A missing app id throws before any request is built, so the callback is never invoked on
        // that path.
        val cloudRequest =
            CloudRequest(EvroVioProvider.appId ?: throw Exception("Error! App ID is null"))
        cloudRequest.setHost(host)

        val result = cloudRequest.send(service, method, params)
        callback.invoke(result)
    }

    @Throws(Exception::class)
    fun requestDoRest(
        host: String,
        service: String,
        method: String,
        params: JSONObject,
        doRest: Boolean,
        callback: (result: BdCloudCommResponse?) -> Unit
    ) {
        val cloudRequest =
            CloudRequest(EvroVioProvider.appId ?: throw Exception("Error! App ID is null on doRest flow"))
        cloudRequest.setHost(host)

        val result = cloudRequest.send(service, method, params, doRest)
        callback.invoke(result)
    }
}
