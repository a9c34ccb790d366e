/*
 * Process-wide holder of which protections are on (set through ZenlaVexApi.registerListener) and
 * of the consent policy for submitting conversations. shouldDeliver lets an alert reach the
 * listeners only when the protection its kind belongs to is on.
 */
package app.consent

import com.lantavia.zenlavex.alerts.data.LambadaAdAlert
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex

class ControlModeProvider {
    private var featureState = FeatureStateBuilder()

    @Volatile
    var allowPolicy: AllowPolicy = AllowPolicy.ASK

    /** Counts the report request carries (app.report.ReportRequest "fm", "pm"); nothing in the code changes them. */
    @Volatile
    var falseMatches: Int = 0

    @Volatile
    var positiveMatches: Int = 0

    /**
     * Features the new builder does not name keep their state, so the scam alert module (SMS and
     * notifications) and chat protection can each set their own.
     */
    @Synchronized
    fun setFeatureState(featureState: FeatureStateBuilder) {
        this.featureState = featureState.mergeInto(this.featureState)
    }

    /** A copy of the current states. */
    @Synchronized
    fun createFeatureStateBuilder(): FeatureStateBuilder = featureState.mergeInto(FeatureStateBuilder())

    @Synchronized
    fun isEnabled(feature: Feature): Boolean = featureState.isEnabled(feature)

    /** A policy other than ASK was fixed from outside, so the user is not asked. */
    fun isManaged(): Boolean = allowPolicy != AllowPolicy.ASK

    fun shouldDeliver(alert: LambadaZenlaVex): Boolean =
        when (alert.type) {
            LambadaZenlaVex.TYPE_SMS -> isEnabled(Feature.SMS_PROTECTION)
            LambadaZenlaVex.TYPE_NOTIFICATION -> isEnabled(Feature.NOTIFICATION_PROTECTION)
            LambadaZenlaVex.TYPE_CHAT -> isEnabled(Feature.CHAT_PROTECTION)
            else -> false
        }

    fun shouldDeliver(alert: LambadaAdAlert): Boolean = isEnabled(Feature.AD_PROTECTION)

    companion object {
        private val instance = ControlModeProvider()

        @JvmStatic
        fun getInstance(): ControlModeProvider = instance
    }
}
