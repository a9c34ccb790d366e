/*
 * The app anomaly commands over LambadaManager. enable starts the detection service with the SDK's
 * foreground notification and hooks a listener on the cloud verdict cache; disable stops the
 * service. The user's switch is kept in the detection settings ("disabled"); exceptions are the
 * excluded packages of the same settings, which the monitors skip. A verdict stored for a package
 * that is flagged (status 1 malware, 2 PUA, in the order of OPAppAnomalyScanResultStatus) and not
 * excepted is dispatched as APP_ANOMALY.EVT_ALERT. Every command answers through its callback.
 */
package appanomaly

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.AppContext
import app.cache.CacheListener
import app.cache.CacheManager2
import app.lambada.core.LambadaManager
import boot.AppSettings
import com.lantavia.appanomaly.sdk.commands.APP_ANOMALY
import com.lantavia.appanomaly.sdk.commands.AlertStatusCode
import com.lantavia.appanomaly.sdk.commands.AlertType
import com.lantavia.appanomaly.sdk.commands.AppAnomalyAlert
import com.lantavia.appanomaly.sdk.commands.AppAnomalyError
import com.lantavia.appanomaly.sdk.commands.AppAnomalyPermission
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.evrovio.sdk.core.wrapFullError
import com.lantavia.lambada.service.LambadaObserverService
import events.EventDispatcher
import logging.Logger
import startup.AppInitializer

object AppAnomalyService {

    private const val TAG = "APP_ANOMALY"

    private val moduleListener = object : ModulesManager.ModuleListener {
        override fun onFeaturesUpdated(features: Set<String>) {
            val enabled = features.contains(FeaturesManager.FEATURE_APP_ANOMALY)
            if (enabled != EvroVioSettings.getAppAnomalyState()) {
                EvroVioSettings.setAppAnomalyState(enabled)
                // Losing the feature stops the detection; getting it back leaves the user's switch
                // to enable.
                if (!enabled) {
                    stop(EvroVioProvider.context)
                }
            }
        }

        override fun dispose() {
            stop(EvroVioProvider.context)
        }
    }

    /**
     * Turns each stored verdict of a flagged, non-excepted package into an alert event.
     */
    private val verdictListener = CacheListener { packageName ->
        val context = AppContext.requireInstance()
        val entry = CacheManager2.getInstance(context).readEntry(packageName) ?: return@CacheListener
        val code = when (entry.status) {
            1 -> AlertStatusCode.MALWARE
            2 -> AlertStatusCode.PUA
            else -> return@CacheListener
        }
        if (AppSettings.getInstance().isExcluded(packageName)) {
            return@CacheListener
        }
        EventDispatcher.dispatchEvent(
            APP_ANOMALY.EVT_ALERT(AppAnomalyAlert(packageName, code, AlertType.TYPE_GENERIC, System.currentTimeMillis()))
        )
    }

    fun registerModuleListener() {
        ModulesManager.registerListener(moduleListener)
    }

    private fun settings(): AppSettings {
        AppInitializer.initialize(EvroVioProvider.context)
        return AppSettings.getInstance()
    }

    private fun noSubscription(): EvroVioResponse<Nothing, AppAnomalyError> =
        EvroVioResponse.Error<AppAnomalyError>(EvroVioResponseError.Server(ServerError.NoSubscription)).also { it.log() }

    fun isAvailable(callback: (EvroVioResponse<Boolean, AppAnomalyError>) -> Unit) {
        callback(EvroVioResponse.Success(EvroVioSettings.getAppAnomalyState()))
    }

    fun isFeatureOn(callback: (EvroVioResponse<Boolean, AppAnomalyError>) -> Unit) {
        val context = EvroVioProvider.context
        callback(EvroVioResponse.Success(!settings().isDisabled() && LambadaManager.isInitialized(context)))
    }

    fun enable(callback: (EvroVioResponse<Unit, AppAnomalyError>) -> Unit) {
        if (!EvroVioSettings.getAppAnomalyState()) {
            callback(noSubscription())
            return
        }
        val context = EvroVioProvider.context
        settings().prefs.edit().putBoolean("disabled", false).apply()
        CacheManager2.addListener(verdictListener)
        val notification = EvroVioProvider.evroVioForegroundNotification
        LambadaManager.startWithNotification(context, notification.getNotification(context), notification.id, true)
        Logger.debug(TAG, "enabled")
        callback(EvroVioResponse.Success(Unit))
    }

    fun disable(callback: (EvroVioResponse<Unit, AppAnomalyError>) -> Unit) {
        settings().prefs.edit().putBoolean("disabled", true).apply()
        stop(EvroVioProvider.context)
        Logger.debug(TAG, "disabled")
        callback(EvroVioResponse.Success(Unit))
    }

    private fun stop(context: Context) {
        CacheManager2.removeListener(verdictListener)
        LambadaManager.setBxEnabled(context, false)
        context.stopService(Intent(context, LambadaObserverService::class.java))
    }

    fun addException(packageName: String, callback: (EvroVioResponse<Unit, AppAnomalyError>) -> Unit) {
        editExceptions(packageName, callback) { it.add(packageName) }
    }

    fun removeException(packageName: String, callback: (EvroVioResponse<Unit, AppAnomalyError>) -> Unit) {
        editExceptions(packageName, callback) { it.remove(packageName) }
    }

    private fun editExceptions(
        packageName: String,
        callback: (EvroVioResponse<Unit, AppAnomalyError>) -> Unit,
        change: (MutableSet<String>) -> Unit
    ) {
        if (packageName.isEmpty()) {
            callback(wrapFullError(AppAnomalyError.InvalidPackageName))
            return
        }
        val prefs = settings().prefs
        synchronized(this) {
            val set = HashSet(prefs.getStringSet("excluded_packages", emptySet()) ?: emptySet())
            change(set)
            prefs.edit().putStringSet("excluded_packages", set).apply()
        }
        callback(EvroVioResponse.Success(Unit))
    }

    fun getExceptions(callback: (EvroVioResponse<List<String>, AppAnomalyError>) -> Unit) {
        val set = settings().prefs.getStringSet("excluded_packages", emptySet()) ?: emptySet()
        callback(EvroVioResponse.Success(set.sorted()))
    }

    fun getMissingPermissions(callback: (EvroVioResponse<List<AppAnomalyPermission>, AppAnomalyError>) -> Unit) {
        val context = EvroVioProvider.context
        val missing = ArrayList<AppAnomalyPermission>()
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val usageMode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
        if (usageMode != AppOpsManager.MODE_ALLOWED) {
            missing.add(AppAnomalyPermission.PACKAGE_USAGE_STATS)
        }
        val listeners = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        if (listeners == null || !listeners.contains(context.packageName)) {
            missing.add(AppAnomalyPermission.NOTIFICATION_ACCESS)
        }
        callback(EvroVioResponse.Success(missing))
    }
}
