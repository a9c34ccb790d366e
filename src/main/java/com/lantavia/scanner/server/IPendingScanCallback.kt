/*
 * Callback handed a list of ResultInfo scan results through its single execute method.
 */
package com.lantavia.scanner.server

import com.lantavia.scanner.ResultInfo

interface IPendingScanCallback {
    fun execute(scanResult: List<ResultInfo>)
}
