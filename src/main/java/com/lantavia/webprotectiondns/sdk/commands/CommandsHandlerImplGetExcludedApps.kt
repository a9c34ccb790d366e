/*
 * Reads the excluded apps from IdsSettings and hands them back to the command inside a success
 * response.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import firewall.IdsSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getExcludedAppsCoroutine(cmd: WEB_PROTECTION.CMD_GET_EXCLUDED_APPS) {
    IdsSettings.excludedApps.let {
        // The read happens on the caller's dispatcher; only the logging and callback switch to the
        // main one.
        withContext(Dispatchers.Main) {
            EvroVioResponse.Success(it).let { success ->
                cmd.log(success)
                cmd.callback.invoke(success)
            }
        }
    }
}
