/*
 * Forwards pending-scan results from the scanner SDK into the app's event system. The SDK's result
 * list is converted to an antimalware result and dispatched as a pending-scan-result event, so
 * listeners receive it instead of handling the SDK callback directly.
 */
package app.scanner

import com.lantavia.antimalware.sdk.commands.ANTIMALWARE
import com.lantavia.antimalware.sdk.commands.toAntimalwareResult
import com.lantavia.scanner.ResultInfo
import com.lantavia.scanner.server.IPendingScanCallback
import events.EventDispatcher

/**
 * Callback invoked by the Scanner SDK with the results of a pending scan.
 */
object PendingScanCallback : IPendingScanCallback {

    // When invoked, dispatch an event with the scanning result
    override fun execute(scanResult: List<ResultInfo>) {
        EventDispatcher.dispatchEvent(
                ANTIMALWARE.EVT_ON_PENDING_SCAN_RESULT(scanResult.toAntimalwareResult())
        )
    }
}
