/*
 * Fetches a scan report for the command's date range and offset.
 */
package com.lantavia.webprotectiondns.sdk.commands

import firewall.FentaRelCloudApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getScanReportCoroutine(cmd: WEB_PROTECTION.CMD_GET_SCAN_REPORT) {
    FentaRelCloudApi.fetchScanReport(fromDate = cmd.fromDate, toDate = cmd.toDate, cmdOffset = cmd.offset).let {
        // The fetch result is logged and delivered as returned, without wrapping, on the main
        // dispatcher.
        withContext(Dispatchers.Main) {
            cmd.log(it)
            cmd.callback.invoke(it)
        }
    }
}
