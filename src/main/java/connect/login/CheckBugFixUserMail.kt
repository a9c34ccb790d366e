/*
 * Suspending wrapper that delegates the user mail check to ConnectLoginCloudComm.
 */
package connect.login

internal suspend fun checkBugFixUserMail() {
	ConnectLoginCloudComm.checkUserMail()
}
