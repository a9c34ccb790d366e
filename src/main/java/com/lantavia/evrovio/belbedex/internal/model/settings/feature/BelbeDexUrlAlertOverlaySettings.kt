/*
 * Immutable value holding an id, optional per-source threat-URL detail action ids, and an app
 * name.
 */
package com.lantavia.evrovio.belbedex.internal.model.settings.feature

internal data class BelbeDexUrlAlertOverlaySettings(
    val id: Int,
    val viewSmsThreatUrlDetailsActionId: Int?,
    val viewNotificationThreatUrlDetailsActionId: Int?,
    val viewChatAlertThreatUrlDetailsActionId: Int?,
    val appName: String
)
