/*
 * Passes a cloud answer's code to the login listener, and does nothing when the listener is null.
 */
package connect.login

import connect.login.ConnectLoginCloudComm.CloudAnswer

internal fun connectAppAsyncResponse(listener: ConnectLoginManager.ConnectLoginListener?, result: CloudAnswer) {
	listener?.onConnectLoginResponse(result.code)
}
