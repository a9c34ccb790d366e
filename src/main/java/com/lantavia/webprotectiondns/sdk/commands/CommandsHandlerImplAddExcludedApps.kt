/*
 * Adds the command's excluded apps to IdsSettings, then reports success to the command.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import firewall.IdsSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addExcludedAppsCoroutine(cmd: WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS) {
    IdsSettings.addExcludedApps(cmd.excludedApps)

    // Logging and the callback run on the main dispatcher, and only after the add call returns
    // without throwing.
    withContext(Dispatchers.Main) {
        EvroVioResponse.Success(Unit).let {
            cmd.log(it)
            cmd.callback.invoke(it)
        }
    }
}
