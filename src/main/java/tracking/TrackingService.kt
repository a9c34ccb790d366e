/*
 * The app-side entry for analytics events that native code tracks itself (keep-alive pings,
 * advanced-protection notifications). Events go to Karma through KarmaService under the app's
 * complete id, so they are kept or dropped by the same collection switch as the Flutter events.
 */
package tracking

import com.lantavia.evrovio.datasource.services.commands.KarmaService

class TrackingService(private val karmaService: KarmaService) {

    /**
     * partnerId.appId as Karma was initialised with; null before initKarma.
     */
    fun getAppId(): String? = karmaService.getCompleteAppId()

    fun trackEvent(eventName: String, extra: Map<String, Any>) {
        karmaService.trackEvent(eventName, extra, false)
    }

    /**
     * The fields of a feature-used event: which application and client screen or flow, what
     * happened there, and the extras as one JSON string.
     */
    fun buildParams(
        applicationName: String,
        appClientUri: String,
        appClientEvent: String,
        extrasJSONObjectString: String? = null
    ): Map<String, Any> = buildMap {
        put("application_name", applicationName)
        put("app_client_uri", appClientUri)
        put("app_client_event", appClientEvent)
        extrasJSONObjectString?.let { put("extras", it) }
    }

    fun trackFeatureUsed(eventName: String, feature: Map<String, Any>) {
        trackEvent(eventName, feature)
    }
}
