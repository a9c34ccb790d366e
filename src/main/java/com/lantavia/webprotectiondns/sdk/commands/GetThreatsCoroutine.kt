/*
 * Fetches threats for the command's date range, count and offset from FentaRelCloudApi, then
 * logs and hands the result to the command's callback on the main thread.
 */
package com.lantavia.webprotectiondns.sdk.commands

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import firewall.FentaRelCloudApi

internal class GetThreatsCoroutine(val cmd: WEB_PROTECTION.CMD_GET_THREATS) {
    suspend operator fun invoke() {
        val result = FentaRelCloudApi.fetchThreatList(cmd.fromDate, cmd.toDate, cmd.count, cmd.offset)
        // Deliver the result on the main thread
        withContext(Dispatchers.Main) {
            // Logging comes before the callback, so the result is recorded even if the callback
            // throws.
            cmd.log(result)
            cmd.callback(result)
        }
    }
}
