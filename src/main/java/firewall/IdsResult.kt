/*
 * Pairs a numeric result code with an optional intent, such as the VPN permission request.
 */
package firewall

import android.content.Intent

data class IdsResult(
    var errCode: Int,
    var intent: Intent?
)
