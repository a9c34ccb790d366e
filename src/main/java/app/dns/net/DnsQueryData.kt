/*
 * What the tunnel reports for a filtered domain: its threats (from the status), the block reason,
 * the decision maker's data and its categories.
 */
package app.dns.net

data class DnsQueryData(
    val domain: String,
    val blockedThreats: List<String>,
    val blockedReason: Int,
    val extraData: String?,
    val categories: List<String>,
)
