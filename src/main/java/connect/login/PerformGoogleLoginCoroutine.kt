/*
 * Gets a Google token for the account and, for non-V2 logins, exchanges it through a token login
 * before handing the result to handleGoogleResultOf on the main thread.
 */
package connect.login

import android.accounts.Account
import com.bd.android.shared.extensions.isNotNullOrEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performGoogleLoginCoroutine(
		googleAccount: Account,
		isV2Login: Boolean,
		manager: ConnectLoginManager,
		listener: ConnectLoginManager.LoginListener
) {
	var tokenPair = ConnectLoginCloudComm.getGoogleToken(googleAccount, isV2Login)
	// V2 logins and failed token requests keep the pair's payload as the result.
	var cloudResult: Any? = tokenPair.second

	if (ConnectLoginCloudComm.isSuccessCode(tokenPair.first)) {
		val token = tokenPair.second as? String
		if (token.isNotNullOrEmpty()) {
			if (!isV2Login) {
				cloudResult = manager.tokenLoginSync(token!!, null, null, null)
			}
		} else {
			cloudResult = tokenPair.first
		}
	}
	withContext(Dispatchers.Main) {
		manager.handleGoogleResult(googleAccount, cloudResult, listener)
	}
}
