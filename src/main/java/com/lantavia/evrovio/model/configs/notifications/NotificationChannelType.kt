/*
 * Enumerates the notification channel kinds; each carries the string id that becomes the id of its
 * default channel settings.
 */
package com.lantavia.evrovio.model.configs.notifications

enum class NotificationChannelType(val id: String) {
    APP_STATE("appState"),
    HIGH_PRIORITY("high_priority"),
    SECURITY("security"),
    PROTECTION_STATUS("protection_status"),
    FEATURE_ACTIVATION("feature_activation"),
}
