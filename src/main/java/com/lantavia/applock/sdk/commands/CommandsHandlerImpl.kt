/*
 * Start of the app lock SDK: initAppLock registers the package and photo receivers, loads the
 * lockable apps, follows the granted features and, when an app is already locked, starts the
 * polling service. The lock works only while the subscription grants FEATURE_APP_LOCK: the state
 * is kept in EvroVioSettings, and losing the feature (or a dispose) stops the polling service.
 */
package com.lantavia.applock.sdk.commands

import android.content.Intent
import applock.AppLockService
import com.lantavia.applock.sdk.internal.PackageChanges
import com.lantavia.applock.sdk.internal.PhotoTakenReceiver
import com.lantavia.applock.sdk.internal.PollingService
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModulesManager
import valriro.AppFilter

/** The module built by the host, set by its init; its maxPhotos bounds the saved intruder photos. */
internal var _appLockModule: AppLockModule? = null

internal object CommandsHandlerImpl {

    private val moduleListener = object : ModulesManager.ModuleListener {
        override fun onFeaturesUpdated(features: Set<String>) {
            val enabled = features.contains(FeaturesManager.FEATURE_APP_LOCK)
            EvroVioSettings.setAppLockState(enabled)
            if (!enabled) {
                stopPolling()
            } else if (AppLockService.lockedPackages().isNotEmpty()) {
                AppLockService.startPolling()
            }
        }

        override fun dispose() {
            EvroVioSettings.setAppLockState(false)
            stopPolling()
        }
    }

    private fun stopPolling() {
        val context = EvroVioProvider.context
        context.stopService(Intent(context, PollingService::class.java))
    }

    fun initAppLock() {
        val context = EvroVioProvider.context
        ModulesManager.registerListener(moduleListener)
        AppFilter.getInstance().load(context)
        PackageChanges.register(context)
        PhotoTakenReceiver.register(context)
        if (EvroVioSettings.getAppLockState() && AppLockService.lockedPackages().isNotEmpty()) {
            AppLockService.startPolling()
        }
    }
}
