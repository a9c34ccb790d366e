/*
 * Handles three account tasks: reporting a finished token login, sending a JWT settings request
 * that may be held back, and switching the active account context. TokenLoginCallback passes a
 * login result to the listener and then updates the session state and sends analytics.
 * SwitchContextJob gets tokens for the target context, either through the cloud switch call or
 * through JWT. It then logs out, stores the new tokens and logs in again. Each outcome reaches the
 * listener through a small callback class run on Dispatchers.Main, while the network steps run in
 * the caller's coroutine context.
 */
package connect.login

import analytics.AnalyticsEvent
import app.events2.EventsManager
import app.belrero.JwtLoginManager
import app.settings.AppSettings
import com.bd.android.connect.subscriptions.SubscriptionService
import braravia.BraraVia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectLoginManager {

    /**
     * The listener always hears the result code first. After that, success posts the login event
     * and failure resets the session state, and only then is the authentication event tracked.
     */
    class TokenLoginCallback(
        private val listener: ConnectLoginListener,
        private val result: ConnectLoginCloudComm.CloudAnswer,
        private val manager: ConnectLoginManager,
        private val redirectUrl: String
    ) {
        fun run() {
            listener.onConnectLoginResponse(result.code)
            if (ConnectLoginCloudComm.isSuccessAnswer(result)) {
                manager.postLoginEvent()
            } else {
                ConnectSessionState.reset()
            }
            val isSuccess = ConnectLoginCloudComm.isSuccessAnswer(result)
            // Route info is looked up only on failure, so on success both server and method are
            // recorded as null.
            val route = if (isSuccess) null else manager.getRouteInfo("connect/login", "connect", "/connect/auth/v1/tokens")
            // linkedMapOf keeps the properties in insertion order. The fail reason, subreason and
            // code stay null when the answer is a success.
            val properties: MutableMap<String, Any?> = linkedMapOf()
            properties.put("authentication_type", "login")
            properties.put("authentication_status", if (ConnectLoginCloudComm.isSuccessAnswer(result)) "success" else "fail")
            properties.put("authentication_fail_reason", if (ConnectLoginCloudComm.isSuccessAnswer(result)) null else result.error)
            properties.put("authentication_fail_subreason", if (ConnectLoginCloudComm.isSuccessAnswer(result)) null else result.subReason)
            properties.put("authentication_fail_code", if (ConnectLoginCloudComm.isSuccessAnswer(result)) null else result.code)
            properties.put("redirect_url", redirectUrl)
            properties.put("server", route?.server)
            properties.put("method", route?.method)
            EventsManager.trackEvent(AnalyticsEvent("m_account_authenticated", properties))
        }
    }

    class JwtSetupDelay(private val braraVia: BraraVia, private val manager: ConnectLoginManager) {
        suspend fun run() {
            if (ConnectSessionState.isBusy()) {
                // delay takes milliseconds, so a busy session pushes the request back by five
                // seconds. The busy state is checked once and not polled again.
                delay(5000.toLong())
            }
            // manager.forceJwtOf is read after any wait, at the moment the request is sent.
            braraVia.sendBraraViaRequest(manager.forceJwtOf)
        }
    }

    class SwitchContextJob(
        private val contextId: String,
        private val manager: ConnectLoginManager,
        private val listener: SwitchContextListener
    ) {
        /**
         * Every path reports to the listener exactly once on Dispatchers.Main. The paths are:
         * empty id, failed token step, failed logout, failed re-login, and success.
         */
        suspend fun run() {
            val jwtEnabled = AppSettings.isJwtEnabled()
            // An empty contextId stops the job before any network call. The error code it reports
            // depends only on whether JWT is enabled.
            if (contextId.isEmpty()) {
                val errorCode = if (jwtEnabled) 679029 else 1021
                withContext(Dispatchers.Main) {
                    SwitchContextErrorCallback(listener, errorCode).run()
                }
                return
            }

            var newTokenResult: ConnectLoginCloudComm.CloudAnswer
            var newTokens: JSONObject? = null
            if (!jwtEnabled) {
                newTokenResult = ConnectLoginCloudComm.switchContext(contextId)
            } else {
                // On JWT success the result becomes a 200 answer and its JSON is kept, so the
                // tokens can be stored after logout. On failure the error code and message are
                // copied into the answer.
                val jwtResponse = JwtLoginManager.getNewTokenForSwitchContextJWT(contextId, manager.getAppId())
                if (ConnectLoginCloudComm.isSuccessResult(jwtResponse)) {
                    newTokenResult = ConnectLoginCloudComm.CloudAnswer(200)
                    newTokens = JSONObject(jwtResponse.result!!)
                } else {
                    newTokenResult = ConnectLoginCloudComm.CloudAnswer(jwtResponse.error!!.code, jwtResponse.error!!.message)
                }
            }

            // Both contexts are read before logout, so the analytics describe a switch away from
            // the context that was current when the job started. Either context may be null.
            val currentGroup = ContextRepository.getCurrentContext()
            val newGroup = ContextRepository.findContext(contextId)

            if (!ConnectLoginCloudComm.isSuccessAnswer(newTokenResult)) {
                withContext(Dispatchers.Main) {
                    SwitchContextRetryCallback(listener, newTokenResult, manager, currentGroup, newGroup).run()
                }
                return
            }

            // Logout happens only once new tokens are in hand. The session is then reset and the
            // tokens stored before login(false) runs, so the re-login uses the new context's
            // tokens.
            val logoutResult = manager.logout()
            if (!ConnectLoginCloudComm.isSuccessAnswer(logoutResult)) {
                trackSwitchContextOf(manager,false, newTokenResult.error, currentGroup, newGroup)
            } else {
                ConnectSessionState.reset()
                if (!jwtEnabled) {
                    // Promotes the pending token held in the login settings to the active token.
                    manager.mConnectLoginSettings.setToken(manager.mConnectLoginSettings.getPendingToken())
                } else {
                    // newTokens is non-null here, because the JWT branch only reaches this point
                    // after a success result has set it.
                    AppSettings.setAccessToken(newTokens!!.getString("access_token"))
                    AppSettings.setRefreshToken(newTokens.getString("refresh_token"))
                    AppSettings.setRefreshEndpoint(newTokens.getString("refresh_endpoint"))
                }

                val loginResult = manager.login(false)
                if (!ConnectLoginCloudComm.isSuccessAnswer(loginResult)) {
                    withContext(Dispatchers.Main) {
                        SwitchContextLoginCallback(listener, loginResult, manager, newTokenResult, currentGroup, newGroup).run()
                    }
                    return
                }
                // The subscription service is notified only if it is already initialized. It is
                // never created here.
                if (SubscriptionService.isInitialized()) {
                    SubscriptionService.getInstance().onContextSwitched()
                }
                trackSwitchContextOf(manager,true, null, currentGroup, newGroup)
            }

            // Reached after a failed logout or a successful re-login. In both cases the listener
            // receives the logout result's code.
            withContext(Dispatchers.Main) {
                SwitchContextLogoutCallback(listener, logoutResult).run()
            }
        }

        class SwitchContextErrorCallback(private val listener: SwitchContextListener, private val error: Int) {
            fun run() = listener.onSwitchContextResponse(error)
        }

        /**
         * Reports the failed token step's code and tracks the switch as failed.
         */
        class SwitchContextRetryCallback(
            private val listener: SwitchContextListener,
            private val newTokenResult: ConnectLoginCloudComm.CloudAnswer,
            private val manager: ConnectLoginManager,
            private val currentGroup: GroupContext?,
            private val newGroup: GroupContext?
        ) {
            fun run() {
                listener.onSwitchContextResponse(newTokenResult.code)
                trackSwitchContextOf(manager,false, newTokenResult.error, currentGroup, newGroup)
            }
        }

        /**
         * Reports the failed re-login's code and tracks the switch as failed.
         */
        class SwitchContextLoginCallback(
            private val listener: SwitchContextListener,
            private val loginResult: ConnectLoginCloudComm.CloudAnswer,
            private val manager: ConnectLoginManager,
            private val newTokenResult: ConnectLoginCloudComm.CloudAnswer,
            private val currentGroup: GroupContext?,
            private val newGroup: GroupContext?
        ) {
            fun run() {
                listener.onSwitchContextResponse(loginResult.code)
                trackSwitchContextOf(manager,false, newTokenResult.error, currentGroup, newGroup)
            }
        }

        class SwitchContextLogoutCallback(
            private val listener: SwitchContextListener,
            private val logoutResult: ConnectLoginCloudComm.CloudAnswer
        ) {
            fun run() = listener.onSwitchContextResponse(logoutResult.code)
        }
    }
}
