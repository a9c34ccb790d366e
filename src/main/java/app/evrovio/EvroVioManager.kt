/*
 * Wraps the platform SDK as a single object that owns the shared SDK managers, answers whether it
 * runs inside the tunnel process, and forwards push payloads and commands. A nested Builder
 * collects configuration and modules, initializes the SDK, then registers event dispatching,
 * initializes modules and refreshes feature state in that order. A global ListenerState flag set
 * by build gates later foreground-notification updates, so build must succeed before
 * updateForegroundNotification has any effect.
 */
package app.evrovio

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils
import app.settings.ServerEnvironment
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.cloudcomm.EvroVioCloudExtension
import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioConfig
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioForegroundNotification
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.Module
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.SDKManager
import com.lantavia.evrovio.sdk.core.SDKManagerImpl
import com.lantavia.karma.Karma
import events.EventDispatcher
import logging.ListenerState
import logging.Logger
import org.json.JSONException
import org.json.JSONObject

object EvroVioManager : EvroVioCloudExtension() {
    /**
     * The shared `SDKManager` instance, created on first use
     */
    val sdkManager: SDKManager by lazy {
        SDKManagerImpl()
    }

    /**
     * The shared `Karma` instance, created on first use
     */
    val karma: Karma by lazy {
        Karma()
    }

    /**
     * Returns :tunnel process running status.
     *
     * @param context The current application Context.
     * @return Running status of :tunnel process.
     */
    fun isTunnelProcessRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val pid: Int = Process.myPid()
        if (activityManager != null) {
            // A null process list means no match, so the check reports false.
            val runningProcesses = activityManager.runningAppProcesses ?: return false
            for (rp in runningProcesses) {
                // Only the entry for this process's own pid is examined, so the result says
                // whether this code itself runs in the tunnel process.
                if (rp.pid == pid) {
                    val processName = rp.processName
                    // The suffix match ignores case, so a process name ending in ":BD.WP.TUNNEL"
                    // also counts.
                    if (!TextUtils.isEmpty(processName) && processName.endsWith(":bd.wp.tunnel", true)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    @Throws(JSONException::class)
    override fun handlePush(payload: JSONObject) {
        super.handlePush(payload)
    }

    class Builder(
        val context: Context,
        val partnerId: String,
        val appId: String,
        val senderId: String?,
        val clientId: String
    ) {
        private val config: EvroVioConfig = EvroVioConfig()
        /**
         * Insertion order is kept, so build initializes modules in the order addModule was called,
         * and an equal module added twice is initialized once.
         */
        private val modules: MutableSet<Module> = LinkedHashSet()

        fun setStaging(status: Boolean): Builder {
            config.isStaging = status
            return this
        }

        fun setPartnerConfiguration(partnerConfiguration: EvroVioConfig.PartnerConfiguration): Builder {
            config.partnerConfiguration = partnerConfiguration
            return this
        }

        fun <T : Module> addModule(module: T): Builder {
            modules.add(module)
            return this
        }

        fun setForegroundNotification(notification: EvroVioForegroundNotification): Builder {
            config.foregroundNotification = notification
            return this
        }

        fun setServerEnvironment(serverEnvironment: ServerEnvironment): Builder {
            config.serverEnvironment = serverEnvironment
            return this
        }

        @Throws(InterruptedException::class)
        fun build(): EvroVioResponse<Any, EvroVioError> {
            val result = EvroVioManager.initialize(
                context,
                appId,
                partnerId,
                senderId,
                clientId,
                config
            )
            // On a failed initialization nothing else runs: the flag stays as it was, no
            // dispatcher is registered and no module is initialized.
            if (result.isError) {
                return result
            }
            // A second build only logs the repeat; it still registers the dispatcher and
            // initializes every module again.
            if (ListenerState.isInitialized) {
                Logger.error("SDK Builder is already initialized")
                FileLogging.logToFile("SDK Builder is already initialized")
            } else {
                ListenerState.isInitialized = true
            }
            EventDispatcher.register()
            EventDispatcher.secondaryListener = ModulesManager::sendEvent
            for (module in modules) {
                module.init()
            }
            // Settings and cached features are cleared before updateFeaturesState so the refresh
            // starts from no cached values.
            EvroVioSettings.clear()
            FeaturesManager.clearCachedFeatures()
            FeaturesManager.updateFeaturesState()
            return result
        }
    }

    /**
     * Set the eventListener, which can be null
     *
     * @param delegate the eventListener delegate
     */
    fun setEventListener(delegate: ((Events) -> Unit)?) {
        EventDispatcher.setListener(delegate)
    }

    fun sendCommand(cmd: Commands) {
        sdkManager.sendCommand(cmd)
    }

    /**
     * Set the provided notification on the current config and refresh the shown foreground notification
     *
     * @param notification notification
     */
    fun updateForegroundNotification(notification: EvroVioForegroundNotification) {
        // Relies on the flag that a successful build sets, so calls made earlier are logged and
        // ignored.
        if (!ListenerState.isInitialized) {
            Logger.info("EvroVioManager", "Cannot update a foreground notification before initializing the builder")
            return
        }
        val config = EvroVioProvider.config
        // With no current config the new notification is not stored, but the shown notification is
        // still refreshed.
        if (config != null) {
            config.foregroundNotification = notification
        }
        notification.updateForegroundNotification(notification)
    }
}
