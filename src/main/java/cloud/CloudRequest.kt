/*
 * One generic cloud call of the app (ConnectApiService): a JSON-RPC request to a connect service,
 * signed with the session's connect source for the given app, sent to the host the caller names
 * (else the configured servers). With doRest the params, connect source included, are posted as
 * a plain JSON body to <service>/<method> instead of a JSON-RPC envelope.
 */
package cloud

import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.velroro.BdCloudCommResponse
import connect.login.ApiHeaders
import org.json.JSONObject

class CloudRequest(private val appId: String) {

    private var host: String? = null

    fun setHost(host: String) {
        this.host = host
    }

    fun send(service: String, method: String, params: JSONObject, doRest: Boolean = false): BdCloudCommResponse? {
        val comm = BdCloudComm()
        host?.takeIf { it.isNotEmpty() }?.let { comm.setServerName(BdCloudComm.validateServerName(it)) }
        val connectSource = ApiHeaders.create(appId)
        return if (doRest) {
            comm.request("$service/$method", JSONObject(params.toString()).putOpt("connect_source", connectSource))
        } else {
            comm.request(service, method, params, connectSource)
        }
    }
}
