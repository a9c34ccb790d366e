/*
 * Wraps the chat protection commands for the bridge. Each function builds a CHAT_PROTECTION command
 * from its arguments and the caller's callback and hands it to EvroVioManager.sendCommand; the
 * answer reaches the caller only through that callback. The object keeps no state.
 */
package j10

import app.evrovio.EvroVioManager
import com.lantavia.belbedex.sdk.commands.BelbeDexError
import com.lantavia.belbedex.sdk.commands.BelbeDexPermission
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.evrovio.sdk.core.EvroVioResponse

object BelbeDexService {

    fun start(onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_START(onResult))

    fun stop(onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_STOP(onResult))

    fun isAvailable(onResult: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_IS_AVAILABLE(onResult))

    fun isFeatureOn(onResult: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_IS_FEATURE_ON(onResult))

    fun addException(url: String, onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_ADD_EXCEPTION(url, onResult))

    fun removeException(url: String, onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_REMOVE_EXCEPTION(url, onResult))

    fun getExceptions(onResult: (EvroVioResponse<List<String>, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_GET_EXCEPTIONS(onResult))

    fun getMissingPermissions(onResult: (EvroVioResponse<List<BelbeDexPermission>, BelbeDexError>) -> Unit) =
        EvroVioManager.sendCommand(CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS(onResult))
}
