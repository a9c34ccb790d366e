/*
 * The protections the scam alert engine can run, each switched on or off through a
 * FeatureStateBuilder.
 */
package app.consent

enum class Feature {
    SMS_PROTECTION,
    NOTIFICATION_PROTECTION,
    CHAT_PROTECTION,
    AD_PROTECTION,
}
