/*
 * Holds URL alert overlay settings: an id, an app name, and nullable details-action ids per alert
 * source.
 */
package com.lantavia.evrovio.zenlavex.internal.model.settings.feature

internal data class ZenlaVexUrlAlertOverlaySettings(
    val id: Int,
    val viewSmsThreatUrlDetailsActionId: Int?,
    val viewNotificationThreatUrlDetailsActionId: Int?,
    val viewChatAlertThreatUrlDetailsActionId: Int?,
    val appName: String
)
