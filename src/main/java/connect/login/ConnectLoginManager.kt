/*
 * Manages the client side of an account login. At construction it sets up the cloud, session,
 * device-merge, JWT and push helpers once, then drives the connect, token, Google and logout flows
 * against ConnectLoginCloudComm. Long-running work runs as coroutines on an IO scope, and results
 * go back to listener interfaces on the main dispatcher. Login and logout changes travel through
 * the default EventBus: a Login event registers the account receiver, ping and push, while Logout
 * and InvalidCredentials events clear the session and undo them. A single instance lives in the
 * companion object and must be created through initialize or the public constructor before
 * getInstance is called.
 */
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
import android.accounts.Account
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.account.ProfileNotifier
import app.events.EventsManager
import com.bd.android.shared.crash.ICrashReporter
import app.belrero.JwtLoginManager
import app.settings.AppSettings
import app.settings.SharedPrefsStore
import com.bd.android.connect.devicemerge.DeviceMerger
import com.bd.android.connect.login.ConnectAccountReceiver
import com.bd.android.connect.push.PushReceiver
import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.velroro.BelreroFileUploader
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.Extensions
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.android.gms.auth.UserRecoverableAuthException
import connect.login.ConnectLoginCloudComm.CloudAnswer
import credentials.InvalidCredentialsListener
import credentials.SharedCredentialsRegistry
import braravia.BraraVia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import ping.PingSender
import push.PushManager
import push.PushUtils
import session.ConnectSession
import app.events2.EventsManager as AnalyticsTracker
import kotlinx.coroutines.delay

/**
 * The init block below runs before any secondary constructor body, so every helper is initialized
 * with the values passed to this constructor.
 */
class ConnectLoginManager @Throws(InterruptedException::class) private constructor(
    private val context: Context,
    val appId: String,
    val partnerId: String,
    private val senderId: String,
    private val forceJwt: Boolean,
    private val skipJwt: Boolean
) {
    private val logTag = "ConnectLoginManager"
    /**
     * One receiver instance is kept so that the unregister calls on logout and invalid credentials
     * match the registration made in onLogin.
     */
    private val accountReceiver = ConnectAccountReceiver()
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope, so later
     * launches from this manager still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * This is assigned in the init block only while sInitialized is false; reading it before any
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var settings: ConnectLoginSettings

    /**
     * Re-posts credential failures from the shared registry as EventBus events, so
     * onInvalidCredentials handles them the same way as failures posted directly on the bus.
     */
    private val sharedListener = object : InvalidCredentialsListener {
        override fun onInvalidCredentials(reason: String) {
            BDUtils.logDebugDebug(logTag, "SharedKMP posted an InvalidCredentials event with reason: $reason")
            EventBus.getDefault().post(Events.InvalidCredentials(reason))
        }
    }

    /**
     * The order here matters. Cloud, settings and session helpers are initialized before
     * getInstance and init() read session state, and the instance registers on EventBus before
     * init() posts Login.
     */
    init {
        if (!sInitialized) {
            val applicationContext = context.applicationContext
            ConnectLoginCloudComm.init(applicationContext, partnerId, appId, senderId)
            ConnectLoginSettings.init(context)
            ConnectSession.init(context)
            DeviceMerger.init(context, appId)
            BraraVia.initialize(context, appId, partnerId, skipJwt)

            PushManager.init(context)

            // EventBus delivers to default subscribers on the posting thread, so the Login that
            // init() posts reaches this instance's onLogin within this same construction.
            EventBus.getDefault().register(this)

            SharedCredentialsRegistry.addListener(sharedListener)

            settings = ConnectLoginSettings.getInstance()
            setupJwtIfNecessary()
            init()
        }
    }

    /**
     * Public constructor with fixed app, partner and sender ids. After the primary init has run,
     * it marks the companion as initialized and stores itself as the singleton, so any later
     * construction skips the init block.
     */
    @Throws(InterruptedException::class)
    constructor(
        context: Context,
        forceJwt: Boolean = false,
        skipJwt: Boolean = true
    ) : this(
        context,
        "appId",
        "com.lantavia",
        "senderId",
        forceJwt,
        skipJwt
    ) {
        sInitialized = true
        sInstance = this
        settings = ConnectLoginSettings.getInstance()
    }

    /**
     * Accepts a CrashReporter that it never uses and delegates straight to the primary
     * constructor.
     */
    @Throws(InterruptedException::class)
    private constructor(
        context: Context,
        appId: String,
        partnerId: String,
        senderId: String,
        crashReporter: ICrashReporter,
        forceJwt: Boolean,
        skipJwt: Boolean
    ) : this(context, appId, partnerId, senderId, forceJwt, skipJwt)

    fun getUserToken(): String? {
        return settings.userToken
    }

    fun getSettingsTimestamp(): Long {
        return settings.settingsTimestamp
    }

    fun isSkipJwt(): Boolean {
        return skipJwt
    }

    /**
     * Restores a session that is already logged in at startup. It announces Login, checks for
     * duplicate devices only for subscribed users, and reconnects asynchronously when the stored
     * app id differs from this appId.
     */
    private fun init() {
        if (ConnectSessionState.isLoggedIn()) {
            val specificPdi = ApiHeaders.getSpecificPdi(appId)
            BelreroFileUploader.setConnectSource(specificPdi)

            EventBus.getDefault().post(Events.Login())
            if (SubscriptionService.isSubscribed()) {
                DeviceMerger.getInstance().checkDuplication(false)
            }
            if (ConnectSession.getAppId() != appId) {
                connectAppAsync(false, null)
            }
            // An empty sender id turns off push initialization here, in onLogin and in initialize.
            if (senderId.length > 0) {
                PushReceiver.detectFcmChanges(context, "init")
            }
        }
    }

    @Subscribe
    fun onLogin(event: Events.Login) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Login event")
        ensureRegistered()
        val intentFilter = PushUtils.createIntentFilter(partnerId, appId)
        LocalBroadcastManager.getInstance(context).registerReceiver(accountReceiver, intentFilter)
        PingSender.start(context)
        if (senderId.length > 0) {
            PushManager.register(context)
        }
    }

    @Subscribe
    fun onLogout(event: Events.Logout) {
        // Clears the session state and the session first, then removes the receiver, ping and push
        // registrations that onLogin set up.
        ConnectSessionState.clear()
        ConnectSession.clear()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver)
        PingSender.stop(context)
        PushManager.unregister(context)
    }

    @Subscribe
    fun onInvalidCredentials(event: Events.InvalidCredentials) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Invalid Credentials event with reason: ${event.reason}")
        // Performs the same teardown as onLogout, so an invalid credential from the cloud or the
        // shared registry leaves the app in a logged-out state.
        ConnectSessionState.clear()
        ConnectSession.clear()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver)
        PingSender.stop(context)
        PushManager.unregister(context)
    }

    /**
     * Launches the background job only when the session is logged in and either the stored email
     * is null or empty or the user token is null; otherwise it does nothing.
     */
    fun ensureRegistered() {
        val isLoggedIn = ConnectSessionState.isLoggedIn()
        val email = settings.email
        if (isLoggedIn && (TextUtils.isEmpty(email) || settings.userToken == null)) {
            scope.launch { checkBugFixUserMail() }
        }
    }

    /**
     * With skipJwt set, cancels any scheduled JWT settings task and stops. Otherwise it schedules
     * the periodic request and a delayed setup, but only when no account is logged in and no
     * periodic task exists, or when forceJwt is set.
     */
    fun setupJwtIfNecessary() {
        if (skipJwt) {
            BDUtils.logDebugInfo(logTag, "[setupJwtIfNecessary] JWT skipped --- no bucket testing")
            BraraVia.cancelBraraViaTask()
            return
        }
        val braraViaManager = BraraVia
        val jwtNotSetReal = braraViaManager.isNotBdAccountLoggedIn() && braraViaManager.isPeriodicTaskNotScheduled()
        BDUtils.logDebugInfo(logTag, "[setupJwtIfNecessary] jwtNotSetReal: $jwtNotSetReal --- forceJwt: $forceJwt")
        if (jwtNotSetReal || forceJwt) {
            braraViaManager.schedulePeriodicSettingsRequest()
            // Runs on a separate CoroutineScope, not on the manager's supervised scope.
            CoroutineScope(Dispatchers.IO).launch { JwtSetupDelay(braraViaManager, this@ConnectLoginManager).run() }
            return
        }
    }

    /**
     * Maps a Google login outcome onto listener callbacks. The branch order is required:
     * GooglePlayServicesAvailabilityException and UserRecoverableAuthException are both subclasses
     * of GoogleAuthException, so the generic branch must come after them or it would catch them
     * first.
     */
    internal fun handleGoogleResult(account: Account?, result: Any?, listener: LoginListener) {
        when (result) {
            is GooglePlayServicesAvailabilityException -> {
                listener.handlePlayServicesError(result.connectionStatusCode)
                return
            }
            is UserRecoverableAuthException -> {
                listener.handleUserAuthError(result.intent)
                return
            }
            is GoogleAuthException -> {
                listener.onGoogleLoginResponse(-4007)
                return
            }
            is Int -> {
                // The listener sees every integer code. A success code also stores the account
                // name as the email, and a failure code clears the session state.
                listener.onGoogleLoginResponse(result)
                if (ConnectLoginCloudComm.isSuccessCode(result)) {
                    if (account != null) {
                        settings.email = account.name
                    }
                    return
                }
                ConnectSessionState.clear()
                return
            }
            is String -> {
                listener.redirectUser(result as String, "google")
                return
            }
            else -> {
                listener.onGoogleLoginResponse(-4007)
                return
            }
        }
    }

    /**
     * Posts the management event, then fetches user info. Only when that succeeds is the app id
     * stored and, if announce is set, a Login event posted. The user-info answer is returned
     * either way.
     */
    suspend fun loginUser(announce: Boolean): CloudAnswer {
        postConnectMgmt()
        val userInfo = fetchUserInfo()
        if (ConnectLoginCloudComm.isSuccessAnswer(userInfo)) {
            ConnectSession.setAppId(appId)
            if (announce) {
                postLoginEvent()
            }
        }
        return userInfo
    }

    suspend fun fetchUserInfo(): CloudAnswer = ConnectLoginCloudComm.getUserInfo()

    /**
     * Always connects without a bootstrap token and hands the answer to ConnectAppAsyncResponse on
     * the main dispatcher. The listener may be null.
     */
    fun connectAppAsync(announce: Boolean = false, listener: ConnectLoginListener? = null) {
        scope.launch {
            val result = connectAppSync(announce, null)
            withContext(Dispatchers.Main) { connectAppAsyncResponse(listener, result) }
        }
    }

    /**
     * Stops on the first failing step. For example, if connectApp succeeds but the session is not
     * connected and reportAppState(true) fails, that report answer is returned and loginUser never
     * runs.
     */
    suspend fun connectAppSync(announce: Boolean = true, bootstrapToken: String? = null): CloudAnswer {
        val result = ConnectLoginCloudComm.connectApp(bootstrapToken)
        if (!ConnectLoginCloudComm.isSuccessAnswer(result)) {
            return result
        }
        if (ConnectSession.isConnected()) {
            return loginUser(announce)
        } else {
            val result2 = ConnectLoginCloudComm.reportAppState(true)
            if (ConnectLoginCloudComm.isSuccessAnswer(result2)) {
                return loginUser(announce)
            } else {
                return result2
            }
        }
    }

    /**
     * Connects the app again (device info, installed version, app state), as after an app update.
     */
    fun refreshRegistration() = connectAppAsync(false, null)

    fun connectWithBootstrapToken(bootstrapToken: String, listener: ConnectLoginListener) {
        scope.launch { performAutoLoginCoroutine(bootstrapToken, this@ConnectLoginManager, listener) }
    }

    /**
     * A connected session only gets its tokens revoked or its session logged out, depending on JWT
     * mode. An unconnected one goes through the full logout(false) path.
     */
    suspend fun checkLoginStatus(): CloudAnswer {
        return if (ConnectSession.isConnected()) {
            if (AppSettings.isJwtEnabled) {
                ConnectLoginCloudComm.revokeTokens()
            } else {
                ConnectLoginCloudComm.logout()
            }
        } else {
            logout(false)
        }
    }

    /**
     * An empty username is rejected with the same -4007 code that handleGoogleResult uses, and no
     * coroutine is launched.
     */
    fun loginWithUsername(username: String, listener: LoginListener, isV2Login: Boolean) {
        if (username.isEmpty()) {
            listener.onGoogleLoginResponse(-4007)
            return
        }
        val account = Account(username, "com.google")
        scope.launch { performGoogleLoginCoroutine(account, isV2Login, this@ConnectLoginManager, listener) }
    }

    /**
     * Without force, a failed push unregister ends the logout and returns that code. With force,
     * it continues, and a failed final logout or revoke is reported as CloudAnswer(200). For
     * example, force=true with both calls failing still returns 200.
     */
    suspend fun logout(force: Boolean = false): CloudAnswer {
        val unregisterResult = unregisterPush()
        if (!ConnectLoginCloudComm.isSuccessAnswer(unregisterResult) && !force) {
            return CloudAnswer(unregisterResult.code, unregisterResult.error)
        } else {
            ConnectLoginCloudComm.removeDeviceFromSubscriptions()
            ConnectLoginCloudComm.reportAppState(false)
            val logoutResult = if (!AppSettings.isJwtEnabled) {
                ConnectLoginCloudComm.logout()
            } else {
                ConnectLoginCloudComm.revokeTokens()
            }
            if (!ConnectLoginCloudComm.isSuccessAnswer(logoutResult) && force) {
                return CloudAnswer(200)
            } else {
                return CloudAnswer(logoutResult.code, logoutResult.error)
            }
        }
    }

    /**
     * When the session is not connected, runs the full logout and reports through LogoutAnalytics.
     * When it is connected, only the logout or revoke call runs, and its answer goes to
     * LogoutResponse.
     */
    fun performLogout(force: Boolean, listener: LogoutListener) {
        scope.launch {
            if (!ConnectSession.isConnected()) {
                val response = logout(force)
                withContext(Dispatchers.Main) {
                    logoutAnalytics(response, this@ConnectLoginManager, listener)
                }
                return@launch
            }
            val answer = if (!AppSettings.isJwtEnabled) {
                ConnectLoginCloudComm.logout()
            } else {
                ConnectLoginCloudComm.revokeTokens()
            }
            withContext(Dispatchers.Main) { logoutResponse(listener, answer) }
        }
    }

    fun tokenLogin(
        tempUserToken: String,
        redirectUrl: String?,
        pkceVerifier: String?,
        listener: ConnectLoginListener
    ) {
        // Delegates with a null login type.
        performTokenLogin(tempUserToken, redirectUrl, pkceVerifier, null, listener)
    }

    fun performTokenLogin(
        tempUserToken: String,
        redirectUrl: String?,
        pkceVerifier: String?,
        loginType: String?,
        listener: ConnectLoginListener
    ) {
        scope.launch {
            val result =
                tokenLoginSync(tempUserToken, redirectUrl, pkceVerifier, loginType)
            withContext(Dispatchers.Main) {
                TokenLoginCallback(listener, result, this@ConnectLoginManager, redirectUrl).run()
            }
        }
    }

    /**
     * In JWT mode the redirect URL is saved to shared prefs before the code exchange. The result
     * becomes a CloudAnswer carrying the mapped error code, message and data, or the status when
     * there is no error.
     */
    suspend fun tokenLoginSync(
        tempUserToken: String,
        redirectUrl: String?,
        verifier: String?,
        loginType: String?
    ): CloudAnswer {
        val loginResult = if (!AppSettings.isJwtEnabled) {
            ConnectLoginCloudComm.createPermanentToken(
                tempUserToken,
                redirectUrl,
                verifier,
                loginType
            )
        } else {
            redirectUrl?.let {
                SharedPrefsStore.getInstance().put("redirect_url", it)
            }
            val jwtResult = JwtLoginManager.loginWithAuthorizationCode(
                tempUserToken,
                partnerId,
                appId,
                verifier,
                redirectUrl
            )
            jwtResult.error?.let {
                CloudAnswer(with(Extensions) { jwtResult.getErrorCode() }, it.message, it.data)
            } ?: CloudAnswer(jwtResult.status, null)
        }
        if (!ConnectLoginCloudComm.isSuccessAnswer(loginResult)) {
            return loginResult
        }
        settings.refreshToken = settings.refreshToken
        // After a successful token step, a connected session with the fixed partner id reconnects
        // the app, any other connected partner only loads user info, and an unconnected session
        // always reconnects. Every path announces Login.
        return if (ConnectSession.isConnected()) {
            if (partnerId == "com.lantavia") {
                connectAppSync(true, null)
            } else {
                loginUser(true)
            }
        } else {
            connectAppSync(true, null)
        }
    }

    fun getGroups(
        listener: GroupsListener,
        useCache: Boolean,
        includeContextSubscription: Boolean
    ) {
        // With useCache set, the listener is called synchronously on the caller's thread with the
        // stored contexts, and no network request is made.
        if (useCache) {
            listener.onGetGroupsResponse(ContextRepository.getContexts())
            return
        }
        scope.launch { getGroupsCoroutine(includeContextSubscription, listener) }
    }

    /**
     * Null name and image are normalized to empty strings so they compare equal to stored nulls.
     * Observers are notified when the email, name, image or group list differs, or whenever an old
     * group type is supplied. The group lists are compared element by element.
     */
    fun syncUserInfo(
        oldEmail: String,
        username: String?,
        profileImageUrl: String?,
        oldGroupType: String?,
        oldGroups: List<GroupContext>
    ) {
        val oldUserName = username ?: ""
        val oldProfileImage = profileImageUrl ?: ""

        val storedEmail = ConnectLoginSettings.getInstance().email
        val storedUserName = ConnectLoginSettings.getInstance().username ?: ""
        val storedProfileImage = ConnectLoginSettings.getInstance().profileImageUrl ?: ""

        val newGroupType = ConnectLoginSettings.getInstance().groupType
        val newGroups = ContextRepository.getContexts()
        val oldGroupTypeString = oldGroupType

        println("oldUserName: $oldUserName")

        if (oldEmail != storedEmail || oldUserName != storedUserName ||
            oldProfileImage != storedProfileImage||oldGroupTypeString.isNotNullOrEmpty() ||
            oldGroups != newGroups) {
            ProfileNotifier.notifyObservers(
                storedUserName,
                storedEmail,
                storedProfileImage,
                newGroupType,
                oldGroupTypeString,
                newGroups
            )
        }
    }

    fun switchContext(contextId: String, listener: SwitchContextListener) {
        scope.launch { SwitchContextJob(contextId, this@ConnectLoginManager, listener).run() }
    }

    /**
     * Snapshots the stored profile and groups before fetching, so syncUserInfo compares old values
     * with refreshed ones. A missing stored email is passed on as an empty string.
     */
    fun getUserInfoAsync(oldGroupType: String? = null) {
        scope.launch {
            val email = ConnectLoginSettings.getInstance().email
            val username = ConnectLoginSettings.getInstance().username
            val profileImageUrl = ConnectLoginSettings.getInstance().profileImageUrl
            val oldGroups = ContextRepository.getContexts()
            fetchUserInfo()
            syncUserInfo(
                email ?: "", username, profileImageUrl, oldGroupType, oldGroups
            )
        }
    }

    /**
     * Sent as a push event here, while unregisterPush sends the same body as a direct event.
     */
    fun postConnectMgmt() {
        EventsManager(context).sendPushEvent(senderId, appId, buildMgmtRequestBody(), null)
    }

    fun postLoginEvent() {
        EventBus.getDefault().post(Events.Login())
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager posted a Login event")
    }

    fun postLogoutEvent(event: AnalyticsEvent) {
        EventBus.getDefault().post(Events.Logout())
        AnalyticsTracker.trackEvent(event)
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager posted a Logout event")
    }

    /**
     * The server and method are filled in only on failure, and fail_reason may be null. Old and
     * new group properties are added only for the fields that are non-null.
     */
    private fun trackSwitchContext(
        isSuccess: Boolean,
        error: String?,
        oldGroup: GroupContext?,
        newGroup: GroupContext?
    ) {
        val serverRoute = if (isSuccess) null else buildRoute(
            "connect/login",
            "switch_context",
            "connect/auth/v1/switch_context"
        )
        val properties: MutableMap<String, String?> = LinkedHashMap()
        properties["authentication_status"] = if (isSuccess) "success" else "fail"
        properties["authentication_type"] = "switch_context"
        properties["authentication_fail_reason"] = error
        properties["server"] = serverRoute?.server
        properties["method"] = serverRoute?.method
        oldGroup?.groupType?.let { properties["old_group_type"] = it }
        oldGroup?.role?.let { properties["old_role"] = it }
        oldGroup?.groupLabel?.let { properties["old_group_label"] = it }
        newGroup?.groupType?.let { properties["new_group_type"] = it }
        newGroup?.role?.let { properties["new_role"] = it }
        newGroup?.groupLabel?.let { properties["new_group_label"] = it }
        val event = AnalyticsEvent("m_account_authenticated", properties)
        AnalyticsTracker.trackEvent(event)
    }

    /**
     * Sends the management event before unregistering all push registrations synchronously. The
     * unregister answer decides whether logout continues.
     */
    private fun unregisterPush(): CloudAnswer {
        EventsManager(context).sendDirectEvent(senderId, appId, buildMgmtRequestBody(), null)
        return PushManager.getInstance().unregisterAllPushSync()
    }

    /**
     * The app id is derived from the partner id. For example, partner "p" gives app_id
     * "p.connect_mgmt".
     */
    private fun buildMgmtRequestBody(): JSONObject {
        val mgmtRequestBody = JSONObject()
        mgmtRequestBody.putOpt("device_id", "mgmt")
        mgmtRequestBody.putOpt("app_id", "$partnerId.connect_mgmt")
        return mgmtRequestBody
    }

    /**
     * In JWT mode the route is the JWT service URL with no method. Otherwise it is the other
     * service URL plus the method name.
     */
    internal fun buildRoute(
        nimbusService: String,
        nimbusMethod: String,
        jwtService: String
    ): ServerRoute {
        return if (AppSettings.isJwtEnabled) {
            ServerRoute(ConnectLoginCloudComm.getServiceUrl(jwtService), null)
        } else {
            ServerRoute(
                ConnectLoginCloudComm.getServiceUrl(nimbusService),
                nimbusMethod
            )
        }
    }


    /**
     * The listener always hears the result code first. After that, failure resets the session
     * state (a success was already announced by tokenLoginSync), and only then is the
     * authentication event tracked.
     */
    class TokenLoginCallback(
        private val listener: ConnectLoginListener,
        private val result: ConnectLoginCloudComm.CloudAnswer,
        private val manager: ConnectLoginManager,
        private val redirectUrl: String?
    ) {
        fun run() {
            listener.onConnectLoginResponse(result.code)
            if (!ConnectLoginCloudComm.isSuccessAnswer(result)) {
                ConnectSessionState.reset()
            }
            val isSuccess = ConnectLoginCloudComm.isSuccessAnswer(result)
            // Route info is looked up only on failure, so on success both server and method are
            // recorded as null.
            val route = if (isSuccess) null else manager.buildRoute("connect/login", "connect", "/connect/auth/v1/tokens")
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
            AnalyticsTracker.trackEvent(AnalyticsEvent("m_account_authenticated", properties))
        }
    }

    class JwtSetupDelay(private val braraVia: BraraVia, private val manager: ConnectLoginManager) {
        suspend fun run() {
            if (ConnectSessionState.isBusy()) {
                // delay takes milliseconds, so a busy session pushes the request back by five
                // seconds. The busy state is checked once and not polled again.
                delay(5000.toLong())
            }
            // manager.forceJwt is read after any wait, at the moment the request is sent.
            braraVia.sendBraraViaRequest(manager.forceJwt)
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
            val jwtEnabled = AppSettings.isJwtEnabled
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
                val jwtResponse = JwtLoginManager.getNewTokenForSwitchContextJWT(contextId, manager.appId)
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
                manager.trackSwitchContext(false, logoutResult.error, currentGroup, newGroup)
            } else {
                ConnectSessionState.reset()
                if (!jwtEnabled) {
                    // Promotes the pending token held in the login settings to the active token.
                    manager.settings.setToken(manager.settings.getPendingToken())
                } else {
                    // newTokens is non-null here, because the JWT branch only reaches this point
                    // after a success result has set it.
                    AppSettings.accessToken = newTokens!!.getString("access_token")
                    AppSettings.refreshToken = newTokens.getString("refresh_token")
                    AppSettings.refreshEndpoint = newTokens.getString("refresh_endpoint")
                }

                val loginResult = manager.loginUser(false)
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
                manager.trackSwitchContext(true, null, currentGroup, newGroup)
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
                manager.trackSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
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
                manager.trackSwitchContext(false, loginResult.error, currentGroup, newGroup)
            }
        }

        class SwitchContextLogoutCallback(
            private val listener: SwitchContextListener,
            private val logoutResult: ConnectLoginCloudComm.CloudAnswer
        ) {
            fun run() = listener.onSwitchContextResponse(logoutResult.code)
        }
    }

    interface GroupsListener {
        fun onGetGroupsResponse(list: List<GroupContext>?)
    }

    interface ConnectLoginListener {
        fun onConnectLoginResponse(result: Int)
    }

    interface LoginListener {
        fun handlePlayServicesError(statusCode: Int)
        fun handleUserAuthError(intent: Intent?)
        fun onGoogleLoginResponse(err: Int)
        fun redirectUser(userToken: String, source: String)
    }

    interface LogoutListener {
        fun onConnectLogoutResponse(result: Int)
    }

    interface SwitchContextListener {
        fun onSwitchContextResponse(result: Int)
    }

    /**
     * The method is null for JWT routes.
     */
    class ServerRoute(val server: String, val method: String?)

    companion object {
        /**
         * Set only by the public constructor. The primary init checks it to skip repeated helper
         * setup.
         */
        private var sInitialized = false

        @SuppressLint("StaticFieldLeak")
        private var sInstance: ConnectLoginManager? = null

        /**
         * Throws NotInitializedException until initialize or the public constructor has stored an
         * instance.
         */
        @JvmStatic
        fun getInstance(): ConnectLoginManager {
            return sInstance
                ?: throw NotInitializedException("ConnectLoginManager not initialized")
        }

        @JvmStatic
        fun isInitialized(): Boolean {
            return sInstance != null
        }

        /**
         * Creates the instance only on the first call, while later calls keep the existing one.
         * The ping and push start for a logged-in session runs on every call.
         */
        @Throws(InterruptedException::class)
        fun initialize(
            context: Context,
            appId: String,
            partnerId: String,
            senderId: String,
            forceJwt: Boolean,
            skipJwt: Boolean
        ) {
            if (sInstance == null) {
                sInstance = ConnectLoginManager(
                    context,
                    appId,
                    partnerId,
                    senderId,
                    forceJwt,
                    skipJwt
                )
            }
            if (ConnectSessionState.isLoggedIn()) {
                PingSender.start(context)
                if (senderId.length > 0) {
                    PushManager.register(context)
                }
            }
        }
    }
}
