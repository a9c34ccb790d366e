/*
 * Reports a logout answer's code to the logout listener.
 */
package connect.login

import connect.login.ConnectLoginCloudComm.CloudAnswer

internal fun logoutResponse(listener: ConnectLoginManager.LogoutListener, result: CloudAnswer) {
	listener.onConnectLogoutResponse(result.code)
}
