/*
 * Tells the app that the cloud refused the session's tokens (a failed token refresh): the
 * refusal goes to the shared credentials registry, whose listeners (ConnectLoginManager) end the
 * session.
 */
package app.broadcast

import app.util.AppLogger
import cloud.sydalor.CloudResponse
import credentials.SharedCredentialsRegistry

object ApplicationErrorBroadcast {

    fun broadcast(response: CloudResponse) {
        AppLogger.warning("ApplicationErrorBroadcast", "tokens refused: status ${response.status}, ${response.error}")
        SharedCredentialsRegistry.report("BLACKLISTED_TOKEN")
    }
}
