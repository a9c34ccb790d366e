/*
 * Handles login-related Flutter method calls. resolveMethodCall maps the method name to a
 * LoginMethods value, starts the matching LoginService call and answers the Flutter result from
 * that call's callback. Successful logins then run onLoginSuccess, which re-caches the credentials
 * token as JSON in encrypted preferences and resets the stored digital identity markers. Logout
 * runs clearSession on both success and failure; it resets subscription and notification settings,
 * stops a notification and removes the cached credentials and feature settings. Several paths
 * write and clear the credentials cache under the same key, so the order in which they run decides
 * what stays stored.
 */
package app.karma

import app.config.service.CredentialsTokenMapper
import app.prefs.PreferencesStore
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.CredentialsToken
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.LoginMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.internals.Credentials
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SharedPreferencesHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keepalive.KeepAliveService

internal class LoginHandler(
    private val loginService: LoginService,
    private val subscriptionsService: SubscriptionsService,
    private val credentialsParser: CredentialsTokenMapper,
    private val commonService: EvrovioCommonService,
    private val keepAliveService: KeepAliveService,
    private val encryptedSharedPreferencesHelper: EncryptedSharedPreferencesHelper,
    private val sharedPreferencesHelper: SharedPreferencesHelper,
    private val settingsStoreManager: PreferencesStore,
    private val notificationsManager: EvrovioNotificationsManager
) : MethodCallResolver2 {

    /**
     * Refreshes or clears the encrypted credentials cache. With isLogout true it drops the cached
     * subscriptions and the stored token directly. With false it asks getCredentials, and the save
     * happens inside that callback.
     */
    private fun updateCachedUserData(isLogout: Boolean) {
        try {
            if (isLogout) {
                subscriptionsService.clearCachedSubscriptions()
                encryptedSharedPreferencesHelper.resetValueForKey( "credentials_key")
            } else {
                // Caches the current credentials token, or clears it when no user is logged in.
                commonService.getCredentials { result ->
                    when (result) {
                        is EvroVioResponse.Success -> {
                            // If the response is neither token kind, both stay null and the cached
                            // value is left as it was.
                            var token: String? = null
                            var tokenType: String? = null

                            when {
                                result.response is Credentials.UserToken -> {
                                    token = (result.response as Credentials.UserToken).token
                                    tokenType = "UserToken"
                                }
                            }
                            when {
                                result.response is Credentials.AccessToken -> {
                                    token = (result.response as Credentials.AccessToken).token
                                    tokenType = "AccessToken"
                                }
                            }
                            // For a UserToken with token t, this stores the toJson3 output of
                            // CredentialsToken("UserToken", t) under credentials_key.
                            if (token != null && tokenType != null) {
                                val credentials = CredentialsToken(tokenType, token)
                                val json = credentialsParser.toJson(credentials)
                                encryptedSharedPreferencesHelper.saveStringValueForKey( "credentials_key", json)

                            }
                        }
                        is EvroVioResponse.Error -> {
                            // When no user is logged in, null is stored under the key. Any other
                            // error is only logged and leaves the previous cached value in place.
                            if (result.error is EvroVioResponseError.NotLoggedIn) {
                                encryptedSharedPreferencesHelper.saveStringValueForKey("credentials_key", null)
                            } else {

                                DebugLogger.e(
                                    PLUGIN_TAG + " getCredentials",
                                    "Failure when getCredentials for attemptUpdateCachedUserData for logout = $isLogout ${result.error.message}"
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a caching failure does not propagate into the
            // login or logout callback that triggered it.
            DebugLogger.e(PLUGIN_TAG, "Failure attemptUpdateCachedUserData for logout = $isLogout", e)

        }
    }

    /**
     * Runs after every successful login path except Google login. The credentials refresh starts
     * first, and the digital identity reset still runs if it fails.
     */
    private fun onLoginSuccess() {
        updateCachedUserData(false)
        try {
            sharedPreferencesHelper.resetDigitalIdentityCreationTimestamp()
            sharedPreferencesHelper.resetDigitalIdentityEmailSentReceived()
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Error when attempting reset digital identity data on login $e" )
        }
    }

    /**
     * Called after logout whether the service reported success or an error. Only the digital
     * identity reset is guarded, so a failure there still lets the notification stop and the
     * credential removal run.
     */
    private fun clearSession() {
        keepAliveService.onLogout()
        settingsStoreManager.resetLastSubscriptionAppId()
        settingsStoreManager.resetLastSubscriptionStatus()
        settingsStoreManager.resetPasswordManagerNotificationTriggered()
        try {
            sharedPreferencesHelper.resetDigitalIdentityCreationTimestamp()
            sharedPreferencesHelper.resetDigitalIdentityEmailSentReceived()
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Error when attempting reset digital identity data on logout $e")
        }
        stopNotification()
        clearCredentials()
    }

    private fun stopNotification(){
        notificationsManager.stopNotificationIfActive(40)
    }

    private fun clearCredentials() {
        // Removes the cached token and the stored subscription feature settings. On a successful
        // logout the token key is reset twice, which leaves the same empty state.
        encryptedSharedPreferencesHelper.resetValueForKey( "credentials_key")
        encryptedSharedPreferencesHelper.resetValueForKey( "list_subscriptions_feature_settings")
    }

    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ): Boolean {
        // Unknown method names map to NOT_SUPPORTED and return false without touching result.
        val method = LoginMethods.Companion.fromString(call.method)
        if (method == LoginMethods.NOT_SUPPORTED) return false

        when (method) {
            LoginMethods.LOGIN -> {
                // A missing or non-string token becomes the empty string and is still passed to
                // nativeLogin instead of being rejected here.
                val token = call.argument<Any>("token") as? String ?: ""

                this.loginService.nativeLogin(token){ loginResult ->
                    when (loginResult) {
                        is EvroVioResponse.Success -> {
                            // The Flutter result is answered before onLoginSuccess runs, so
                            // Flutter sees success before the credentials cache has been
                            // refreshed.
                            result.success(true)
                            DebugLogger.i(PLUGIN_TAG + " login", "Login successful")
                            this.onLoginSuccess()
                        }

                        is EvroVioResponse.Error -> {
                            // The error code comes from getCode with a null argument and the
                            // message from the SDK error. No cache update happens on failure.
                            result.error(loginResult.error.getCode(null), loginResult.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " nativeLogin", loginResult.error.message)
                        }
                    }
                }
            }

            LoginMethods.AUTO_LOGIN -> {
                val token = call.argument<Any>("token") as? String ?: ""
                // Follows the same flow as LOGIN, but through autoLogin; a failure leaves cached
                // data untouched.
                this.loginService.autoLogin(token) { autoLoginResult ->
                    when (autoLoginResult) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            DebugLogger.i(PLUGIN_TAG + " autoLogin", "Login successful")
                            this.onLoginSuccess()
                        }

                        is EvroVioResponse.Error -> {
                            result.error(autoLoginResult.error.getCode(null), autoLoginResult.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " autoLogin", autoLoginResult.error.message)
                        }
                    }
                }
            }

            LoginMethods.LOGOUT -> {
                this.loginService.logout { logoutResult ->
                    when (logoutResult) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            // On success the cached subscriptions and token are cleared first,
                            // then clearSession resets the rest, including the token key once
                            // more.
                            this.updateCachedUserData(true)
                            DebugLogger.i(PLUGIN_TAG + " logout", "Logout successful")
                            this.clearSession()
                        }

                        is EvroVioResponse.Error -> {
                            val error = logoutResult.error
                            // A failed logout still reports the error to Flutter and then clears
                            // the local session, so local state is reset either way.
                            result.error(error.getCode(null), error.message, null)
                            this.clearSession()
                            DebugLogger.e(PLUGIN_TAG + " logout", error.message)
                        }
                    }
                }
            }

            LoginMethods.IS_LOGGED_IN -> {
                // Answered directly from isLoggedIn; unlike the other methods, no callback is
                // involved.
                result.success(this.loginService.isLoggedIn())
            }

            LoginMethods.PARTNER_SSO_LOGIN -> {
                // A missing code or providerId defaults to an empty string.
                val code = call.argument<Any?>("code") as? String ?: ""
                val providerId = call.argument<Any?>("providerId") as? String ?: ""
                this.loginService.partnerSsoLogin(
                    code,
                    providerId
                ) { ssoResult ->
                    if (ssoResult is EvroVioResponse.Success) {
                        // On success the service's response object is passed to Flutter as it is,
                        // instead of true.
                        result.success(ssoResult.response)
                        DebugLogger.i(
                            PLUGIN_TAG + " partner sso login",
                            "Partner Sso Login successful"
                        )
                        this.onLoginSuccess()
                    } else {
                        // Any non-success result maps to the fixed code "-1" and a generic
                        // message; the SDK error detail is not forwarded.
                        result.error(
                            "-1",
                            "Partner Sso Login Failed",
                            null
                        )
                        DebugLogger.e(
                            PLUGIN_TAG + " partner sso login",
                            "Partner Sso Login Failed"
                        )
                    }
                }
            }

            LoginMethods.PARTNER_TOKEN_LOGIN -> {
                val token = call.argument<Any>("token") as? String ?: ""
                this.loginService.partnerTokenLogin(token) { tokenResult ->
                    if (tokenResult is EvroVioResponse.Success) {
                        // Partner token login answers true on success and runs onLoginSuccess,
                        // like native login.
                        result.success(true)
                        DebugLogger.i(
                            PLUGIN_TAG + " partner token login",
                            "Partner Token Login successful"
                        )
                        this.onLoginSuccess()
                    } else {
                        result.error(
                            "-1",
                            "Partner Token Login Failed",
                            null
                        )
                        DebugLogger.e(
                            PLUGIN_TAG + " partner token login",
                            "Partner Token Login Failed"
                        )
                    }
                }
            }

            LoginMethods.GOOGLE_LOGIN -> {
                // A missing account becomes an empty string.
                val account = call.argument<Any>("account") as? String ?: ""
                this.loginService.googleLogin(account) { googleResult ->
                    if (googleResult != null) {
                        result.success(googleResult)
                    } else {
                        result.error("-1", "Google Login Failed", null)
                    }
                }
            }
            else -> return false
        }
        // Every supported branch returns true at once. Except for IS_LOGGED_IN, the Flutter result
        // is completed inside the service callback.
        return true
    }
}
