/*
 * Connects the scam alert module to the scanning engine behind ZenlaVexApi. initialize binds the
 * observer service with the current feature states; start registers the alert listener and
 * restarts the sensors; stop removes the listener; updateState hands the engine the feature
 * states built from the module setting and the two scan switches of ScanStatusStore. The listener
 * turns each SMS or notification alert of the engine into a SCAM_ALERT event.
 */
package scan

import alerts.AlertListener
import android.content.Context
import app.alert.ZenlaVexApi
import app.consent.Feature
import app.consent.FeatureState
import app.consent.FeatureStateBuilder
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl
import com.lantavia.zenlavex.sdk.commands.AppCategory
import com.lantavia.zenlavex.sdk.commands.NotificationAlert
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.SMSAlert
import com.lantavia.zenlavex.sdk.commands.SMSType
import com.lantavia.zenlavex.sdk.commands.URLAlert
import com.lantavia.zenlavex.sdk.commands.ZenlaVexError
import events.EventDispatcher

object SensorsController {

    private val alertListener = object : AlertListener {
        override fun onSmsAlert(alert: LambadaSMSAlert) {
            EventDispatcher.dispatchEvent(SCAM_ALERT.EVT_ON_SMS_ALERT(toSmsAlert(alert)))
        }

        override fun onNotificationAlert(alert: LambadaNotificationAlert) {
            EventDispatcher.dispatchEvent(SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT(toNotificationAlert(alert)))
        }

        // Chat alerts belong to chat protection.
        override fun onBelbeDexAlert(alert: LambadaBelbeDexAlert) = Unit
    }

    fun initialize(context: Context) {
        // As BelbeDexManager: the service goes to the foreground with the shared notification.
        val notificationInfo = EvroVioProvider.evroVioForegroundNotification
        ZenlaVexApi.startServiceWithNotification(context, notificationInfo.getNotification(), notificationInfo.id, buildFeatureStates())
    }

    fun start() {
        ZenlaVexApi.addObserver(alertListener)
        ZenlaVexApi.startScanService(EvroVioProvider.context)
    }

    fun stop() {
        ZenlaVexApi.removeObserver(alertListener)
    }

    fun updateState(context: Context) {
        ZenlaVexApi.registerListener(context, buildFeatureStates())
    }

    /**
     * Available when the subscription holds the scam_alert feature, as last reported to the
     * module listener.
     */
    fun isAvailable(): EvroVioResponse<Boolean, ZenlaVexError> = EvroVioResponse.Success(EvroVioSettings.getZenlaVexState())

    /**
     * A protection is on only while the module is on and the user's switch for it is on.
     */
    fun buildFeatureStates(): FeatureStateBuilder {
        val moduleOn = EvroVioSettings.getZenlaVexState()
        return FeatureStateBuilder()
            .setFeatureState(Feature.SMS_PROTECTION, stateOf(moduleOn && ScanStatusStore.isSmsScanEnabled()))
            .setFeatureState(Feature.NOTIFICATION_PROTECTION, stateOf(moduleOn && ScanStatusStore.isNotificationScanEnabled()))
    }

    private fun stateOf(enabled: Boolean) = if (enabled) FeatureState.ENABLED else FeatureState.DISABLED

    private fun toUrlAlerts(urls: Collection<LambadaUrl>): List<URLAlert> =
        urls.map { URLAlert(url = it.url, isClean = it.isClean, statusMessage = it.statusMessages) }

    private fun toAppCategory(category: String?): AppCategory =
        AppCategory.entries.firstOrNull { it.name == category } ?: AppCategory.OTHER

    private fun toSmsAlert(alert: LambadaSMSAlert): SMSAlert = SMSAlert(
        packageName = alert.packageName.orEmpty(),
        smsBody = alert.body.orEmpty(),
        smsAddress = alert.address.orEmpty(),
        appCategory = toAppCategory(alert.category),
        isClean = alert.isClean == true,
        emitTime = alert.timestamp,
        smsType = if (alert.direction == LambadaSMSAlert.DIRECTION_SENT) SMSType.SENT else SMSType.RECEIVED,
        simSlot = alert.simSlot,
        urls = toUrlAlerts(alert.urls),
        isDetectedBySMSClustering = alert.isDetectedByClustering,
        smsClusteringResponse = alert.clusteringResponse?.toString(),
        isRCS = alert.isRcs,
    )

    private fun toNotificationAlert(alert: LambadaNotificationAlert): NotificationAlert = NotificationAlert(
        packageName = alert.packageName.orEmpty(),
        isClean = alert.isClean == true,
        appCategory = toAppCategory(alert.category),
        id = alert.notificationId,
        title = alert.title,
        text = alert.text,
        bigText = alert.bigText,
        subText = alert.subText,
        emitTime = alert.timestamp,
        flags = alert.flags,
        urls = toUrlAlerts(alert.urls),
    )
}
