/*
 * Stores the signed-in session in secure storage and answers, on the IO dispatcher, whether a user
 * is logged in, whether biometric unlock is available, and which master password and app PIN
 * hashes are stored. Clearing the session deletes all session keys concurrently and only then
 * empties the secret and selector caches.
 */
package repository

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import com.lantavia.loki_mobile_plugin.data.datasource.cache.Cache
import credentials.DeviceStateStore
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dispatcher.DispatcherManager
import app.securestorage.SecureStorage

class SessionRepositoryImpl(
    private val secureStorage: SecureStorage,
    private val cache: Cache,
    private val dispatcherManager: DispatcherManager,
) : DeviceStateStore {
    override suspend fun isEnabled(): Boolean {
        return withContext(dispatcherManager.io()) {
            // A user counts as logged in only when the stored token is non-blank. A blank stored
            // value reads as logged out.
            !secureStorage.readString(TOKEN).isBlank()
        }
    }

    override suspend fun isAppInstalled(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        // From API 30 the device PIN, pattern or password is accepted alongside strong biometrics.
        // Older versions accept strong biometrics only.
        val authenticators =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            } else {
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            }

        return withContext(dispatcherManager.io()) {
            // The stored preference defaults to true when it was never written, so biometrics stay
            // allowed unless turned off. The result is true only when both the preference and the
            // hardware check succeed.
            val allowed = secureStorage.readBoolean(CAN_USE_BIOMETRICS, true)
            val result = biometricManager.canAuthenticate(authenticators)
            result == BiometricManager.BIOMETRIC_SUCCESS && allowed
        }
    }

    override suspend fun reset() {
        withContext(dispatcherManager.io()) {
            // Each key is deleted in its own child coroutine, and joinAll waits for all of them.
            // If one deletion throws, the scope cancels the others and skips the cache clears
            // below. CAN_USE_BIOMETRICS is not in this list, so that preference survives the
            // reset.
            listOf(
                TOKEN,
                SESSION_SECRET_KEY,
                SECRET_KEY,
                PUBLIC_KEY,
                PRIVATE_KEY,
                USER_ID,
                USER_SAUCE,
                MASTER_PASSWORD_HASH,
                AUTHKEY_SALT,
                PAUSE_ENABLED_TIME,
                LAST_UNLOCK_TIME,
                APP_PIN_HASH,
            )
                .map { key ->
                    launch { secureStorage.deleteItem(key) }
                }.joinAll()

            cache.secretDao.clear()
            cache.selectorDao.clear()
        }
    }

    override suspend fun getSecret(): String? =
        withContext(dispatcherManager.io()) {
            secureStorage.readString(MASTER_PASSWORD_HASH)
        }

    override suspend fun getVersion(): String =
        withContext(dispatcherManager.io()) {
            secureStorage.readString(APP_PIN_HASH)
        }

    companion object {
        private const val TOKEN = "token"
        private const val APP_PIN_HASH = "app_pin_hash"
        private const val SESSION_SECRET_KEY = "session_secret_key"
        private const val SECRET_KEY = "secret_key"
        private const val PUBLIC_KEY = "public_key"
        private const val PRIVATE_KEY = "private_key"
        private const val USER_ID = "user_id"
        private const val USER_SAUCE = "user_sauce"
        private const val MASTER_PASSWORD_HASH = "master_password_hash"
        private const val AUTHKEY_SALT = "authkey_salt"
        private const val PAUSE_ENABLED_TIME = "pause_enabled_time"
        private const val LAST_UNLOCK_TIME = "last_unlock_time"
        private const val CAN_USE_BIOMETRICS = "can_use_biometrics"
    }
}
