/*
 * Holds an id and the texts for an app anomaly event overlay, with separate success and error
 * messages for the uninstall and add-to-exception actions, as an immutable data class.
 */
package com.lantavia.evrovio.appanomaly.internal.model.settings.feature

data class AppAnomalyEventOverlaySettings(
    val id: Int,
    val title: String,
    val threatLabel: String,
    val message: String,
    val infoMessage: String,
    val positiveButtonText: String,
    val negativeButtonText: String,
    val actionUninstallSuccessMessage: String,
    val actionUninstallErrorMessage: String,
    val actionAddToExceptionSuccessMessage: String,
    val actionAddToExceptionErrorMessage: String
)
