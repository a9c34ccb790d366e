/*
 * Builds the logout analytics event, attaching route details only when the answer failed. It posts
 * the event through the manager and then reports the answer's code to the listener.
 */
package connect.login

import analytics.AnalyticsEvent
import connect.login.ConnectLoginCloudComm.CloudAnswer

internal fun logoutAnalytics(result: CloudAnswer, manager: ConnectLoginManager, listener: ConnectLoginManager.LogoutListener) {
	val isSuccessAnswer = ConnectLoginCloudComm.isSuccessAnswer(result)
	val route = if (!isSuccessAnswer) {
		manager.buildRoute("connect/login", "logout", "/connect/auth/v1/revoke")
	} else null

	// Unlike autologin tracking, the fail reason is included even for successful answers.
	val properties = mapOf(
			"authentication_type" to "logout",
			"authentication_status" to if (ConnectLoginCloudComm.isSuccessAnswer(result)) "success" else "fail",
			"authentication_fail_reason" to result.error,
			"server" to route?.server,
			"method" to route?.method
	)
	val analyticsEvent = AnalyticsEvent("m_account_authenticated", properties)
	manager.postLogoutEvent(analyticsEvent)
	listener.onConnectLogoutResponse(result.code)
}
