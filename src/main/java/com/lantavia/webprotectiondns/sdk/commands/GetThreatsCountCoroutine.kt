/*
 * Asks FentaRelCloudApi for a threat count from the command's offset and day span, then logs
 * the result and passes it to the command's callback on the main thread.
 */
package com.lantavia.webprotectiondns.sdk.commands

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import firewall.FentaRelCloudApi

internal class GetThreatsCountCoroutine(val cmd: WEB_PROTECTION.CMD_GET_THREATS_COUNT) {
    suspend operator fun invoke() {
        val result = FentaRelCloudApi.countThreats(cmd.offset, cmd.days)
        // Deliver the result on the main thread
        withContext(Dispatchers.Main) {
            cmd.log(result)
            cmd.callback(result)
        }
    }
}
