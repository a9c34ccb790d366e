/*
 * Answers one platform-channel method by running scrypt key derivation away from the main thread.
 * handleMethodCall routes the call by name. The scrypt handler reads the required password and
 * salt, plus optional cost parameters. It launches derivation on the default dispatcher from the
 * shared scope, then posts the hash back on the main dispatcher.
 */
package app.cache.handler

import android.app.Activity
import android.content.Context
import dispatcher.DispatcherManager
import crypto.Crypto
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CryptoMethodHandler(
    private val cryptoManager: Crypto,
    private val dispatcherManager: DispatcherManager
) : MethodHandler {

    companion object {
        private const val COMPUTE_PASSWORD_SCRYPT = "computePasswordScrypt"
        /**
         * Each default applies only when the caller omits that argument. For example, sending only
         * "N" = 32768 still uses r 8, p 1 and dkLen 64.
         */
        private const val DEFAULT_N = 16384
        private const val DEFAULT_R = 8
        private const val DEFAULT_P = 1
        private const val DEFAULT_DK_LEN = 64
    }

    override fun getMethodNames(): Set<String> = setOf(COMPUTE_PASSWORD_SCRYPT)

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context,
        callback: (() -> Unit)?,
    ) {
        when (call.method) {
            COMPUTE_PASSWORD_SCRYPT -> handleComputePasswordScrypt(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleComputePasswordScrypt(call: MethodCall, result: MethodChannel.Result) {
        val password = call.argument<String>("password")
        val salt = call.argument<String>("salt")
        val n = call.argument<Int>("N") ?: DEFAULT_N
        val r = call.argument<Int>("r") ?: DEFAULT_R
        val p = call.argument<Int>("p") ?: DEFAULT_P
        val dkLen = call.argument<Int>("dkLen") ?: DEFAULT_DK_LEN

        // Both strings are required. If either is missing, the call ends with an error before any
        // coroutine starts.
        if (password == null || salt == null) {
            result.error("Invalid arguments", "Invalid arguments", null)
            return
        }

        // Derivation is CPU-bound and grows with N, r and p, so it runs on the default dispatcher.
        // The result is answered only after switching back to the main dispatcher.
        dispatcherManager.scope().launch(dispatcherManager.defaultDispatcher()) {
            val hash = try {
                cryptoManager.deriveKey(password, salt, n, r, p, dkLen)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(dispatcherManager.mainDispatcher()) {
                    result.error("Invalid arguments", e.message, null)
                }
                return@launch
            }
            withContext(dispatcherManager.mainDispatcher()) {
                result.success(hash)
            }
        }
    }
}
