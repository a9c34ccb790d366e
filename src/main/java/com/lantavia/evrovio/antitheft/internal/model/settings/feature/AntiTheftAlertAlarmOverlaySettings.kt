package com.lantavia.evrovio.antitheft.internal.model.settings.feature

/**
 * AntiTheftAlertAlarmOverlaySettings
 *
 * Contains the visual configuration to be displayed on the overlay.
 */
data class AntiTheftAlertAlarmOverlaySettings(
        val imageId: Int,
        val title: String,
        val description: String,
        val deactivateText: String,
        val titleText: String
)
