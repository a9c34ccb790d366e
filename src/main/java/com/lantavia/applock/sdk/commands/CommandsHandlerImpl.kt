/*
 * Start of the app lock SDK: initAppLock registers the package and photo receivers, loads the
 * lockable apps and, when an app is already locked, starts the polling service.
 */
package com.lantavia.applock.sdk.commands

import applock.AppLockService
import com.lantavia.applock.sdk.internal.PackageChanges
import com.lantavia.applock.sdk.internal.PhotoTakenReceiver
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import valriro.AppFilter

/** The module built by the host, set by its init; its maxPhotos bounds the saved intruder photos. */
internal var _appLockModule: AppLockModule? = null

internal object CommandsHandlerImpl {

    fun initAppLock() {
        val context = EvroVioProvider.context
        AppFilter.getInstance().load(context)
        PackageChanges.register(context)
        PhotoTakenReceiver.register(context)
        if (AppLockService.lockedPackages().isNotEmpty()) {
            AppLockService.startPolling()
        }
    }
}
