/*
 * Exposes suspendable device-state queries: a nullable secret, enabled flag, install check,
 * version, plus reset.
 */
package credentials

import android.content.Context

interface DeviceStateStore {
    suspend fun getSecret(): String?
    suspend fun isEnabled(): Boolean
    suspend fun isAppInstalled(context: Context): Boolean
    suspend fun reset()
    suspend fun getVersion(): String
}
