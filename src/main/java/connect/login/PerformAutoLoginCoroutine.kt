/*
 * Runs an autologin with a bootstrap token, through either the bootstrap check or a JWT login, and
 * follows a success with a synchronous app connect. The final answer goes to the listener and is
 * tracked as an analytics event on the main thread.
 */
package connect.login

import app.events2.EventsManager
import analytics.AnalyticsEvent
import app.belrero.JwtLoginManager
import com.bd.android.shared.extensions.Extensions
import connect.login.ConnectLoginCloudComm.CloudAnswer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.settings.AppSettings

internal suspend fun performAutoLoginCoroutine(
		bootstrapToken: String,
		manager: ConnectLoginManager,
		listener: ConnectLoginManager.ConnectLoginListener
) {
	// The JWT response is turned into a CloudAnswer so that both paths share the success check
	// below.
	var result = if (!AppSettings.isJwtEnabled) {
		ConnectLoginCloudComm.checkBootstrap(bootstrapToken)
	} else {
		val tokenResponse = JwtLoginManager.loginWithBootstrapToken(bootstrapToken, manager.appId)
		tokenResponse.error?.let { error ->
			val code = with(Extensions) { tokenResponse.getErrorCode() }
			CloudAnswer(code, error.message, error.data)
		} ?: CloudAnswer(tokenResponse.status, null)
	}

	// The app connect replaces the result, so a failed connect is what gets reported and tracked.
	if (ConnectLoginCloudComm.isSuccessAnswer(result)) {
		result = manager.connectAppSync(true, bootstrapToken)
	}

	withContext(Dispatchers.Main) {
		listener.onConnectLoginResponse(result.code)

		// track autologin action results
		val isSuccessAnswer = ConnectLoginCloudComm.isSuccessAnswer(result)
		// The route is looked up only for failures, so on success the server and method stay null.
		val route = if (!isSuccessAnswer)
			manager.buildRoute("connect/app_bootstrap", "retrieve", "/connect/auth/v1/tokens")
		else null
		EventsManager.trackEvent(AnalyticsEvent("m_account_authenticated", mapOf(
				"authentication_type" to "autologin",
				"authentication_status" to if (isSuccessAnswer) "success" else "fail",
				"authentication_fail_reason" to if (isSuccessAnswer) null else result.error,
				"authentication_fail_subreason" to if (isSuccessAnswer) null else result.subReason,
				"server" to route?.server,
				"method" to route?.method
		)))
	}
}
