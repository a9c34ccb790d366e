/*
 * Wraps the scam alert commands for the bridge. Each function builds a SCAM_ALERT command from its
 * arguments and the caller's callback and hands it to EvroVioManager.sendCommand; the answer
 * reaches the caller only through that callback. The object keeps no state.
 */
package autofill

import app.evrovio.EvroVioManager
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.ZenlaVexError
import com.lantavia.zenlavex.sdk.commands.ZenlaVexPermission

object AutofillCompat {

    fun isAvailable(onResult: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) {
        EvroVioManager.sendCommand(SCAM_ALERT.CMD_IS_AVAILABLE(onResult))
    }

    fun getMissingPermissions(onResult: (EvroVioResponse<List<ZenlaVexPermission>, ZenlaVexError>) -> Unit) {
        EvroVioManager.sendCommand(SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS(onResult))
    }

    fun setSmsScanStatus(status: Boolean, onResult: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit) {
        EvroVioManager.sendCommand(SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS(status, onResult))
    }

    fun getSmsScanStatus(onResult: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) {
        EvroVioManager.sendCommand(SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS(onResult))
    }

    fun setNotificationScanStatus(status: Boolean, onResult: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit) {
        EvroVioManager.sendCommand(SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS(status, onResult))
    }

    fun getNotificationScanStatus(onResult: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) {
        EvroVioManager.sendCommand(SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS(onResult))
    }
}
