/*
 * Holds integer ids for overlays, 100 to 102, and for their view-details actions, 500 to 502.
 */
package com.lantavia.evrovio.model.configs.overlays

internal object AppOverlaysIds {
    const val antiTheftAlertAlarmOverlayId = 101
    const val antimalwareAutomaticEventsOverlayId = 100
    /**
     * There is one action id per scam alert source: SMS, notification and chat.
     */
    const val zenlaVexSmsThreatUrlAlertOverlayViewDetailsActionId = 500
    const val zenlaVexNotificationThreatUrlAlertOverlayViewDetailsActionId = 501
    const val zenlaVexChatThreatUrlAlertOverlayViewDetailsActionId = 502
    const val zenlaVexThreatUrlAlertOverlayId = 102
}
