/*
 * Turns a list of threats into one request under a "threats" array, sends it through BdCloudComm
 * with headers built for the configured app id, and maps the reply onto an EvroVioResponse.
 */
package threat.report

import com.bd.android.shared.velroro.BdCloudComm
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError
import connect.login.ApiHeaders
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ThreatReporter {
    suspend fun reportThreats(threats: List<Threat>): EvroVioResponse<Boolean, EvroVioError> {
        // A missing app id ends the call with a configuration error before any network request is
        // made.
        val appId = EvroVioProvider.appId ?: return EvroVioResponse.Error(
            EvroVioResponseError.InvalidConfiguration.AppId
        )

        val threatsJson = JSONArray()
        // Threats keep their list order, and an empty list still sends a request with an empty
        // array.
        threats.forEach {
            threatsJson.put(it.toJson())
        }
        val params = JSONObject().apply {
            put("threats", threatsJson)
        }
        val response = BdCloudComm().request(
            "/connect/seccenter",
            "report_malware",
            params,
            ApiHeaders.headersFor(appId)
        )

        return if (response.httpResponseCode == 200) {
            // A null body becomes an empty object, so it lands in the JSONException branch below.
            val jsonResponse = response.jsonRpcResponse ?: JSONObject()
            try {
                // Success carries true only when result.status is 0; any other status is still a
                // Success holding false.
                EvroVioResponse.Success(jsonResponse.getJSONObject("result").getInt("status") == 0)
            } catch (e: JSONException) {
                EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }
        } else {
            EvroVioResponse.Error(EvroVioResponseError.Http(response.httpResponseCode))
        }
    }
}
