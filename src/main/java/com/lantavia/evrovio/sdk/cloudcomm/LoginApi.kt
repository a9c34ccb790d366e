/*
 * Sign-in surface of the SDK over ConnectLoginManager: token logins (plain, typed, partner SSO)
 * and logout. Each listener code becomes a response: a 2xx code is Success, an HTTP code an Http
 * error, the cloud's wrong-credentials code (32004) WrongCredentials, any other code the server
 * error it names. Answers arrive on the main thread, as ConnectLoginManager delivers them.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError
import connect.login.ConnectLoginCloudComm
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LoginApi {

    private const val WRONG_CREDENTIALS = 32004

    fun isLoggedIn(): Boolean = ConnectSessionState.isLoggedIn()

    fun login(token: String, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        ConnectLoginManager.getInstance().tokenLogin(token, null, null, listener(loginResponse))
    }

    fun tokenLogin(
        token: String,
        pkceVerifier: String?,
        redirectUrl: String?,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        ConnectLoginManager.getInstance()
            .performTokenLogin(token, redirectUrl, pkceVerifier, loginType.value, listener(loginResponse))
    }

    /**
     * The partner's code is traded for a user token at the provider's external login first; that
     * token then goes through the token login, and a success answers that token.
     */
    fun ssoLogin(
        code: String,
        providerId: String,
        pkceVerifier: String?,
        bdCodeChallenge: String?,
        partnerRedirectUrl: String?,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val (status, userToken) = ConnectLoginCloudComm.externalLogin(code, providerId)
            if (ConnectLoginCloudComm.isSuccessCode(status) && userToken != null) {
                ConnectLoginManager.getInstance()
                    .tokenLogin(userToken, partnerRedirectUrl, pkceVerifier, listener {
                        loginResponse(if (it is EvroVioResponse.Success) EvroVioResponse.Success(userToken) else it)
                    })
            } else {
                withContext(Dispatchers.Main) { loginResponse(toResponse(if (ConnectLoginCloudComm.isSuccessCode(status)) WRONG_CREDENTIALS else status)) }
            }
        }
    }

    fun logout(force: Boolean, logoutResponse: (EvroVioResponse<*, *>) -> Unit) {
        ConnectLoginManager.getInstance().performLogout(force, object : ConnectLoginManager.LogoutListener {
            override fun onConnectLogoutResponse(result: Int) {
                logoutResponse(toResponse(result))
            }
        })
    }

    private fun listener(loginResponse: (EvroVioResponse<*, *>) -> Unit) =
        object : ConnectLoginManager.ConnectLoginListener {
            override fun onConnectLoginResponse(result: Int) {
                loginResponse(toResponse(result))
            }
        }

    internal fun toResponse(code: Int): EvroVioResponse<Unit, EvroVioError> =
        if (ConnectLoginCloudComm.isSuccessCode(code)) EvroVioResponse.Success(Unit) else EvroVioResponse.Error(errorOf(code))

    internal fun errorOf(code: Int): EvroVioResponseError<EvroVioError> = when {
        EvroVioError.isHttpErrorCode(code) -> EvroVioResponseError.Http(code)
        code == WRONG_CREDENTIALS -> EvroVioResponseError.Server(ServerError.WrongCredentials)
        else -> EvroVioResponseError.Server(EvroVioError.getServerError(code))
    }
}
