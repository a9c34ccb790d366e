/*
 * Requests the top categories, limited by the command's count and date, from
 * FentaRelCloudApi, and delivers the result to the command's log and callback on the main
 * thread.
 */
package com.lantavia.webprotectiondns.sdk.commands

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import firewall.FentaRelCloudApi

internal class GetTopCategoriesCoroutine(val cmd: WEB_PROTECTION.CMD_GET_TOP_CATEGORIES) {
    suspend operator fun invoke() {
        val result = FentaRelCloudApi.listTopCategories(cmd.count, cmd.date)
        // Deliver the result on the main thread
        withContext(Dispatchers.Main) {
            cmd.log(result)
            cmd.callback(result)
        }
    }
}
