/*
 * Refreshes user info from the cloud, then hands the stored contexts to the groups listener on the
 * main thread.
 */
package connect.login

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getGroupsCoroutine(includeContextSubscription: Boolean, listener: ConnectLoginManager.GroupsListener) {
	ConnectLoginCloudComm.getUserInfo(includeContextSubscription)
	withContext(Dispatchers.Main) {
		listener.onGetGroupsResponse(ContextRepository.getContexts())
	}
}
