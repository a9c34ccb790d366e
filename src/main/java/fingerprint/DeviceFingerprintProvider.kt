/*
 * Reads the stored device fingerprint on the dispatcher from DispatcherManager and keeps the first
 * non-empty value in memory, so later calls skip storage.
 */
package fingerprint

import dispatcher.DispatcherManager
import kotlinx.coroutines.withContext
import app.securestorage.SecureStorage

class DeviceFingerprintProvider (private val secureStorage: SecureStorage, private val dispatcherManager: DispatcherManager){

    private var cachedFingerprint :String? = null

    suspend fun getDeviceFingerprint(): String{
        return cachedFingerprint?: run {
            val fingerprint = withContext(dispatcherManager.getDispatcher()) {
                secureStorage.readString("deviceFingerprint", "")
            }
            // An empty read is not cached, so every call retries storage until a value appears.
            if (fingerprint.isNotEmpty()) {
                cachedFingerprint = fingerprint
            }
            fingerprint
        }
    }

    companion object
}
