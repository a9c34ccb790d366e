/*
 * The app's push registrations with the cloud's connect/push service (through PushHttpRequest):
 * it obtains the device's FCM token for the sender id, registers and unregisters topics for app
 * ids and destinations, and holds work that needs the token (schedule / runAfterInit) until the
 * token is known. In webhook mode (setWebhook) registrations name the partner's dispatch meta
 * instead of the token. init must run before getInstance.
 */
package push

import android.annotation.SuppressLint
import android.content.Context
import com.bd.android.connect.push.PushHttpRequest
import com.bd.android.connect.push.PushRegistrationStore
import com.bd.android.connect.push.PushTokenStore
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.google.firebase.messaging.FirebaseMessaging
import connect.login.ConnectLoginCloudComm.CloudAnswer
import org.json.JSONObject

class PushManager private constructor(private val context: Context) {

    private val httpRequest = PushHttpRequest(context)
    private val tokenStore = PushTokenStore.getInstance(context)
    private val registrationStore = PushRegistrationStore.getInstance(context)
    private val pending = LinkedHashMap<String, Runnable>()
    private var webhook: String? = null

    @Volatile
    private var senderId: String? = null

    /** The sender id registrations are made for, as this app was configured. */
    val pushId: String?
        get() = senderId

    /** True once the device holds an FCM token. */
    val isRegistered: Boolean
        get() = !tokenStore.getToken().isNullOrEmpty()

    fun setSenderId(senderId: String?) {
        this.senderId = senderId
    }

    /** Fetches the token for the configured sender; held work runs once it is known. */
    fun start(context: Context) {
        senderId?.let { registerSender(it, null, null) }
    }

    fun getRegistrationId(): String? = tokenStore.getToken()

    fun getPushToken(): String? = tokenStore.getToken()

    fun isPushAvailable(): Boolean = isRegistered || canRegisterWithoutToken()

    fun canRegisterWithoutToken(): Boolean = !registrationStore.getDispatchMeta().isNullOrEmpty()

    /**
     * Asks FCM for the device's token; the listener hears it with the sender id, and work held
     * for the token runs.
     */
    fun registerSender(senderId: String, listener: PushListener?, extra: Any?) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                BDUtils.logDebugError(TAG, "no FCM token for sender $senderId: ${task.exception}")
                listener?.onPushGoogleRegister(null, senderId)
                return@addOnCompleteListener
            }
            val token = task.result
            if (token != tokenStore.getToken()) {
                tokenStore.setToken(token)
                tokenStore.setRegistrationState("not_set")
            }
            registrationStore.setGoogleId(token)
            listener?.onPushGoogleRegister(token, senderId)
            runPending()
        }
    }

    fun register(senderId: String, listener: PushListener?, extra: Any?) = registerSender(senderId, listener, extra)

    /** Asks FCM again; the listener hears the current token, new or not. */
    fun refreshToken(currentToken: String, listener: PushListener?, extra: Any?) =
        registerSender(senderId ?: "", listener, extra)

    fun register(senderId: String, googleId: String, appId: String, topic: String, destination: JSONObject?, listener: PushListener?) {
        httpRequest.registerAsync(listener, senderId, googleId, appId, topic, destination)
    }

    fun registerPush(senderId: String, googleId: String, appId: String, topic: String, destination: JSONObject?, listener: PushListener?) =
        register(senderId, googleId, appId, topic, destination, listener)

    fun sendCommand(googleId: String, senderId: String, appId: String, topic: String, destination: JSONObject?, listener: PushListener?) =
        register(senderId, googleId, appId, topic, destination, listener)

    fun unregister(senderId: String, appId: String, topic: String, destination: JSONObject?, listener: OnUnregisterListener?) {
        httpRequest.unregisterAsync(listener, senderId, topic, appId, destination)
    }

    fun sendToDevice(senderId: String, appId: String, topic: String, destination: JSONObject?, listener: OnUnregisterListener?) =
        unregister(senderId, appId, topic, destination, listener)

    /** Unregisters every active registration on the calling thread. */
    fun unregisterAllPushSync(): CloudAnswer = httpRequest.unregisterAll()

    /** The token changed: the registrations are made again with the new one. */
    fun onTokenChanged() {
        registrationStore.setGoogleId(tokenStore.getToken())
        httpRequest.retryScheduledRegistrations()
    }

    fun setWebhook(webhook: String) {
        this.webhook = webhook
    }

    /** Puts the webhook set before in force and sends the stored registrations again with it. */
    fun apply() {
        registrationStore.setDispatchMeta(webhook)
        httpRequest.resendPendingRegistrations()
    }

    /**
     * Runs the work once the push token is known (at once when it is); a later call with the same
     * key replaces work still waiting.
     */
    fun schedule(key: String, runnable: Runnable) {
        if (isPushAvailable()) {
            runnable.run()
            return
        }
        synchronized(pending) { pending[key] = runnable }
    }

    fun runAfterInit(key: String, block: () -> Unit) = schedule(key, Runnable(block))

    private fun runPending() {
        val work = synchronized(pending) { pending.values.toList().also { pending.clear() } }
        work.forEach { it.run() }
    }

    companion object {
        private const val TAG = "PushManager"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: PushManager? = null

        private var dispatcher: PushDispatcher? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            if (instance == null) {
                instance = PushManager(context.applicationContext)
            }
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): PushManager =
            instance ?: throw NotInitializedException("PushManager not initialized")

        internal fun getDispatcher(): PushDispatcher? = dispatcher

        /** On login: the configured sender's token is fetched and held work runs. */
        @JvmStatic
        fun register(context: Context) {
            init(context)
            getInstance().let { manager -> manager.senderId?.let { manager.registerSender(it, null, null) } }
        }

        /** On logout: the registrations are forgotten (logout unregistered them at the cloud). */
        @JvmStatic
        fun unregister(context: Context) {
            PushRegistrationStore.getInstance(context).clear()
        }
    }
}
