/*
 * Defines a suspend key-value contract for small secrets, with typed readers that fall back to a
 * caller-supplied default and a single string writer.
 */
package app.securestorage

interface SecureStorage {
    suspend fun readBoolean(key: String, defaultValue: Boolean): Boolean
    suspend fun writeString(key: String, value: String)
    suspend fun readString(key: String, defaultValue: String = ""): String
    suspend fun readCacheSecretKey(defaultValue: ByteArray = ByteArray(0)): ByteArray
    suspend fun readHexKey(key: String, defaultValue: ByteArray = ByteArray(0)): ByteArray
    suspend fun readTimestamp(key: String, defaultValue: Long = 0): Long
    suspend fun deleteItem(key: String)
}
