/*
 * Account surface of the SDK: the signed-in user's info as the login settings hold it after the
 * last user-info call, the account's groups, and switching the active group context. A profile
 * change that ConnectLoginManager announces (ProfileNotifier) is remembered for the group type it
 * changed from, while the observer is registered.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import app.account.ProfileNotifier
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import connect.login.ConnectLoginCloudComm
import connect.login.ConnectLoginManager
import connect.login.ConnectLoginSettings
import connect.login.ConnectSessionState
import connect.login.ContextRepository
import connect.login.GroupContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AccountApi {

    @Volatile
    private var oldGroupType: String? = null

    private val accountInfoObserver = object : ProfileNotifier.ProfileObserver {
        override fun onProfileChanged(
            newName: String?,
            newEmail: String?,
            newImageUrl: String?,
            userStatus: String?,
            oldGroupType: String?,
            groups: List<GroupContext>
        ) {
            this@AccountApi.oldGroupType = oldGroupType
        }
    }

    /**
     * Asks the cloud for the user info and answers with what it stored; forced is accepted for
     * the callers that refresh on purpose: every call asks the cloud.
     */
    fun getAccountInfo(callback: (EvroVioResponse<AccountInfo, EvroVioError>) -> Unit, forced: Boolean = false) {
        if (!ConnectSessionState.isLoggedIn()) {
            callback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val answer = ConnectLoginCloudComm.getUserInfo()
            val response: EvroVioResponse<AccountInfo, EvroVioError> = if (ConnectLoginCloudComm.isSuccessAnswer(answer)) {
                EvroVioResponse.Success(getCachedAccountInfo())
            } else {
                EvroVioResponse.Error(LoginApi.errorOf(answer.code))
            }
            withContext(Dispatchers.Main) { callback(response) }
        }
    }

    fun getCachedAccountInfo(): AccountInfo {
        val settings = ConnectLoginSettings.getInstance()
        return AccountInfo(
            name = settings.username,
            email = settings.email,
            profileIconUrl = settings.profileImageUrl,
            userStatus = settings.userStatus,
            oldGroupType = oldGroupType,
            profileType = settings.profileType,
            providerId = settings.providerId,
            organizationName = settings.organizationName,
            commercialContactWebsite = settings.commercialWebsite,
            commercialContactEmail = settings.commercialEmail,
            commercialContactPhone = settings.commercialPhone,
            customerContactWebsite = settings.customerWebsite,
            organizationLogo = settings.organizationLogo,
            organizationLevel = settings.organizationLevel,
            lastUpdatedTimestamp = settings.settingsTimestamp,
            groups = ContextRepository.getContexts()
        )
    }

    /** The raw user-info answer last stored, or null. */
    fun getCachedAccountInfoCloudResponse(): String? = ConnectLoginSettings.getInstance().userInfo

    fun getGroups(callback: (EvroVioResponse<*, *>) -> Unit, useCache: Boolean, includeContextSubscription: Boolean) {
        ConnectLoginManager.getInstance().getGroups(object : ConnectLoginManager.GroupsListener {
            override fun onGetGroupsResponse(list: List<GroupContext>?) {
                callback(EvroVioResponse.Success(list ?: emptyList()))
            }
        }, useCache, includeContextSubscription)
    }

    fun switchContext(contextId: String, callback: (EvroVioResponse<*, *>) -> Unit) {
        ConnectLoginManager.getInstance().switchContext(contextId, object : ConnectLoginManager.SwitchContextListener {
            override fun onSwitchContextResponse(result: Int) {
                callback(LoginApi.toResponse(result))
            }
        })
    }

    fun registerAccountInfoObserver() {
        ProfileNotifier.addObserver(accountInfoObserver)
    }

    fun unregisterAccountInfoObserver() {
        ProfileNotifier.removeObserver(accountInfoObserver)
    }
}
