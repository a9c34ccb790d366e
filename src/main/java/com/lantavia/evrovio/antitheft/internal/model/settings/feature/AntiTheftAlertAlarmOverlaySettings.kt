package com.lantavia.evrovio.antitheft.internal.model.settings.feature

/**
 * AntiTheftAlertAlarmOverlaySettings
 *
 * Contains the visual configuration to be displayed on the overlay.
 */
data class AntiTheftAlertAlarmOverlaySettings(
        val id: Int,
        val title: String,
        val messageStopAlert: String,
        val positiveStopButtonText: String,
        val positiveOkButtonText: String
)
