/*
 * Routes login and logout requests to EvroVioManager and ConnectLoginManager and passes each
 * asynchronous response straight back through the caller's callback, unchanged. Autologin and
 * native login share tokenLogin and differ only in the LoginType they pass. Partner logins use the
 * ssoLogin and login entry points instead.
 */
package com.lantavia.evrovio.datasource.services.commands

import app.evrovio.EvroVioManager
import com.lantavia.evrovio.sdk.cloudcomm.LoginType
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import connect.login.ConnectLoginManager
import android.content.Intent

object LoginService {

    fun autoLogin(
        token: String,
        onResult: (EvroVioResponse<*, *>) -> Unit
    ) {
        EvroVioManager.tokenLogin(token, loginType = LoginType.AUTOLOGIN) {
            onResult(it)
        }
    }

    /**
     * Completes with a user token only through redirectUser. The three error callbacks each
     * complete with null, so callers see null as failure without learning which case occurred.
     */
    fun googleLogin(
        account: String,
        onResult: (String?) -> Unit
    ) {
        DebugLogger.e("TAG", "googleLogin account $account")
        val connectLoginManager = ConnectLoginManager.getInstance()
        connectLoginManager.loginWithUsername(account, object : ConnectLoginManager.LoginListener {
            override fun redirectUser(userToken: String, source: String) {
                onResult(userToken)
                DebugLogger.i("TAG", "googleLogin redirectUser $source")

            }

            override fun handleUserAuthError(userRecoverableAuthIOException: Intent?) {
                onResult(null)
                DebugLogger.i("TAG", "googleLogin handleUserAuthError $userRecoverableAuthIOException ")

            }

            override fun handlePlayServicesError(connectionResult: Int) {
                onResult(null)
                DebugLogger.i("TAG", "googleLogin handlePlayServicesError $connectionResult ")
            }

            override fun onGoogleLoginResponse(err: Int) {
                onResult(null)
                DebugLogger.i("TAG", "googleLogin onGoogleLoginResponse $err ")

            }
        }, true)
    }

    /**
     * Answers synchronously from EvroVioManager, unlike the other methods, which answer through
     * callbacks.
     */
    fun isLoggedIn(): Boolean {
        return EvroVioManager.isLoggedIn()
    }

    fun logout(onResult: (EvroVioResponse<*, *>) -> Unit) {
        EvroVioManager.logout(true) { onResult(it) }
    }

    fun nativeLogin(
        token: String,
        onResult: (EvroVioResponse<*, *>) -> Unit
    ) {
        EvroVioManager.tokenLogin(token, loginType = LoginType.NATIVE) {
            onResult(it)
        }
    }

    /**
     * Exchanges the code and provider id through ssoLogin; the response arrives asynchronously.
     */
    fun partnerSsoLogin(
        code: String,
        providerId: String,
        onResult: (EvroVioResponse<*, *>) -> Unit
    ) {
        EvroVioManager.ssoLogin(
            code,
            providerId
        ) {
            onResult(it)
        }
    }

    fun partnerTokenLogin(
        token: String,
        onResult: (EvroVioResponse<*, *>) -> Unit
    ) {
        EvroVioManager.login(token) { onResult(it) }
    }
}
