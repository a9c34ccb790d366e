/*
 * One analytics event: its name (e.g. "m_account_authenticated") and its attributes, whose values
 * may be null.
 */
package analytics

data class AnalyticsEvent(
    val name: String,
    val attributes: Map<String, Any?> = emptyMap()
)
