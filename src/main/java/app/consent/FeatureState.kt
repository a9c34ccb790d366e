/*
 * Whether a Feature is switched on.
 */
package app.consent

enum class FeatureState {
    ENABLED,
    DISABLED,
}
