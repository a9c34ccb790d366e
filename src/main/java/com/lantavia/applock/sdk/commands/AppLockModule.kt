/*
 * On init, stores this instance in a shared reference, then calls CommandsHandlerImpl.initAppLock;
 * maxPhotos defaults to 3.
 */
package com.lantavia.applock.sdk.commands

import com.lantavia.evrovio.sdk.core.Module
import logging.Logger

class AppLockModule @JvmOverloads constructor(val maxPhotos: Int = 3): Module {
    override fun init() {
        Logger.debug("AppLockModule", "Module is initialized")
        _appLockModule = this
        CommandsHandlerImpl.initAppLock()
    }

}
