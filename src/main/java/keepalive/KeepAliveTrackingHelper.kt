/*
 * Reports keep-alive outcomes to TrackingService. Every ping, successful or failed, sends a
 * bd_product_keep_alive event tagged with the app id. Failures also send an m_feature_used event
 * whose extras carry the error code as a JSON string.
 */
package keepalive

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import tracking.TrackingService
import org.json.JSONObject

class KeepAliveTrackingHelper (private val trackingService: TrackingService) {

    fun trackPingRequestCalled() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestCalled START")
        val appId = trackingService.getAppId()

        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestCalled START $appId")
        // With no app id, the call event is only logged and not sent. The error event has no such
        // check.
        if(appId.isNullOrEmpty()) {
            DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - failed trackPingRequestCalled: no appId is available")
        } else {
            trackingService.trackEvent("bd_product_keep_alive", mapOf("app_id" to appId))
        }

        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestCalled DONE")
    }

    fun trackPingRequestError(errorCode: String) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestError START")

        // Example: error code "500" becomes the extras string {"error":"500"}.
        val extrasJSONObjectString = JSONObject().apply {
            put("error", errorCode)
        }.toString()

        val feature = trackingService.buildParams(
                applicationName = "engagement",
                appClientUri = "connect_ping",
                appClientEvent = "ping",
                extrasJSONObjectString = extrasJSONObjectString,
            )

        trackingService.trackFeatureUsed("m_feature_used", feature)
        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestError DONE")
    }
}
