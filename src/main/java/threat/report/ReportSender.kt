/*
 * Sends a JSON array of detected-threat reports to the cloud's security center on a background
 * thread, the array under "threats". Unavailable (null) until the SDK has an app id.
 */
package threat.report

import com.bd.android.shared.velroro.BdCloudComm
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import logging.Logger
import org.json.JSONArray

class ReportSender private constructor() {

    fun sendReports(reports: JSONArray) {
        Thread {
            val response = BdCloudComm().request("/connect/seccenter", reports, "threats")
            Logger.i(TAG, "threat reports sent: ${response.httpResponseCode}")
        }.start()
    }

    companion object {
        private const val TAG = "ReportSender"
        private val instance = ReportSender()

        @JvmStatic
        fun getInstance(): ReportSender? = if (EvroVioProvider.appId == null) null else instance
    }
}
