/*
 * Delivers SDK Events to up to two listener lambdas and logs each dispatch. register() attaches
 * the subscription and account observers and subscribes this object through
 * EventBus.getDefault(), and unregister() undoes both. Once registered, onInvalidCredentials
 * clears features, turns the reason string into a WrongCredentialsReason and dispatches
 * EVT_WRONG_CREDENTIALS.
 */
package events

import com.bd.android.shared.eventbus.Events.InvalidCredentials
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.cloudcomm.ACCOUNT
import com.lantavia.evrovio.sdk.cloudcomm.AccountApi
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionApi
import com.lantavia.evrovio.sdk.cloudcomm.WrongCredentialsReason
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.FeaturesManager
import logging.ListenerState
import logging.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal object EventDispatcher {

    var primaryListener: ((Events) -> Unit)? = null
    var secondaryListener: ((Events) -> Unit)? = null

    fun dispatchEvent(event: Events) {
        val message = "Sending event... ${event.eventName}"
        Logger.log(message)
        FileLogging.logToFile(message)
        // The registered flag comes from ListenerState, and only setListener sets it here, so a
        // secondaryListener alone still logs this warning. Dispatch continues either way.
        if (!ListenerState.isListenerRegistered()) {
            Logger.log("There is no listener registered for event. Nobody will receive it.")
            FileLogging.logToFile("There is no listener registered for event. Nobody will receive it.")
        }

        // The primary listener runs before the secondary one. If it throws, the secondary is never
        // called.
        this.primaryListener?.invoke(event)
        this.secondaryListener?.invoke(event)
    }

    /**
     * This replaces only the primary slot. secondaryListener is assigned directly through its
     * property.
     */
    fun setListener(delegate: ((Events) -> Unit)?) {
        this.primaryListener = delegate
        ListenerState.setListenerRegistered(delegate != null)
    }

    internal fun register() {
        SubscriptionApi.registerSubscriptionStatusObserver()
        AccountApi.registerAccountInfoObserver()

        // The isRegistered check prevents a repeated register() call from calling register on this
        // object a second time. The mirror check in unregister() likewise calls unregister only
        // when isRegistered reports true.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    internal fun unregister() {
        SubscriptionApi.unregisterSubscriptionStatusObserver()
        AccountApi.unregisterAccountInfoObserver()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe
    fun onInvalidCredentials(event: InvalidCredentials) {
        Logger.log("Sending Invalid Credentials event with reason: ${event.reason}...")

        // Features are cleared before dispatch, so listeners already observe the cleared state.
        FeaturesManager.clearFeatures()

        // The mapping uses exact string matches: "EULA_BROKEN" becomes EULA_BROKEN, while an
        // unknown string such as "OTHER" becomes null, and the event is still sent with a null
        // reason.
        val reason = when (event.reason) {
            "LOGOUT" -> WrongCredentialsReason.LOGOUT
            "INVALID_JWT_TOKEN" -> WrongCredentialsReason.INVALID_JWT_TOKEN
            "EULA_BROKEN" -> WrongCredentialsReason.EULA_BROKEN
            "BLACKLISTED_TOKEN" -> WrongCredentialsReason.BLACKLISTED_TOKEN
            "NO_JWT_ACCESS_TOKEN" -> WrongCredentialsReason.NO_JWT_ACCESS_TOKEN
            "INVALIDATE_MANY" -> WrongCredentialsReason.INVALIDATE_MANY
            "INVALID_TOKENS" -> WrongCredentialsReason.INVALID_TOKENS
            "DEVICE_REMOVED" -> WrongCredentialsReason.DEVICE_REMOVED
            "MEMBER_LEFT_GROUP" -> WrongCredentialsReason.MEMBER_LEFT_GROUP
            "MEMBER_REMOVED" -> WrongCredentialsReason.MEMBER_REMOVED
            "ACCOUNT_DELETED" -> WrongCredentialsReason.ACCOUNT_DELETED
            else -> null
        }

        dispatchEvent(ACCOUNT.EVT_WRONG_CREDENTIALS(reason))
    }
}
