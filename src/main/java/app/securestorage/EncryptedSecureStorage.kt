/*
 * Implements the secure storage contract on top of an encrypted SharedPreferences file whose name
 * comes from AuthConfig, or a fixed name when that is null. Every read goes through readRaw, and
 * every read, write and delete passes its key through prefixedKey. Typed readers parse the stored
 * string themselves, and treat a missing entry, a storage failure and unparsable text all as the
 * default. Write and delete failures are logged and swallowed, so callers never see an exception.
 */
package app.securestorage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import auth.AuthConfig
import app.autofill4.HexCodec
import logging.Logger

class EncryptedSecureStorage(
    private val context: Context,
    private val configManager: AuthConfig,
) : SecureStorage {
    /**
     * Built lazily, so Keystore key creation and opening the file happen on the first read, write
     * or delete, not at construction. Key names use deterministic AES256_SIV, so the same name
     * always maps to the same stored entry, while values use AES256_GCM.
     */
    private val preferences: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            configManager.storageFileName ?: "super_app_secured_storage",
            MasterKey
                .Builder(context)
                .setKeyGenParameterSpec(
                    KeyGenParameterSpec
                        .Builder(
                            MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT,
                        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build(),
                ).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private val tag = EncryptedSecureStorage::class.java.simpleName
    }

    // Every stored key is namespaced with a fixed prefix.
    private fun prefixedKey(key: String): String {
        // The prefix is part of every stored name, so changing it makes all existing entries
        // unreachable.
        val obfuscatedPrefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_"
        return "$obfuscatedPrefix$key"
    }

    /**
     * Strict parsing accepts only exactly "true" or "false", so "TRUE" or "1" return defaultValue.
     */
    override suspend fun readBoolean(key: String, defaultValue: Boolean): Boolean = readRaw(key)?.toBooleanStrictOrNull() ?: defaultValue

    override suspend fun writeString(key: String, value: String) {
        try {
            // The androidx edit helper applies changes asynchronously by default, so a write may
            // not be on disk when this returns.
            preferences.edit {
                putString(prefixedKey(key), value)
            }
        } catch (e: Exception) {
            Logger.error(tag, "Failed to write item with key=$key", e)
        }
    }

    override suspend fun readString(key: String, defaultValue: String): String = readRaw(key) ?: defaultValue

    /**
     * Reads the fixed key "cache_secret_key" through the same prefixing and expects Base64 text;
     * malformed text yields defaultValue.
     */
    override suspend fun readCacheSecretKey(defaultValue: ByteArray): ByteArray =
        readRaw("cache_secret_key")?.let {
            try {
                Base64.decode(it, Base64.DEFAULT)
            } catch (_: Exception) {
                defaultValue
            }
        } ?: defaultValue

    override suspend fun readHexKey(key: String, defaultValue: ByteArray): ByteArray =
        readRaw(key)
            ?.let {
                try {
                    HexCodec.hexToBytes(it)
                } catch (_: Exception) {
                    null
                }
            }
            ?: defaultValue

    /**
     * Non-numeric text such as "12a" parses to null and returns defaultValue.
     */
    override suspend fun readTimestamp(key: String, defaultValue: Long): Long = readRaw(key)?.toLongOrNull() ?: defaultValue

    override suspend fun deleteItem(key: String) {
        try {
            preferences.edit { remove(prefixedKey(key)) }
        } catch (e: Exception) {
            Logger.error(tag, "Failed to delete item with key=$key", e)
        }
    }

    /**
     * Returns null both when the entry is absent and when decryption or access throws, so callers
     * cannot tell the two apart.
     */
    private fun readRaw(key: String): String? =
        try {
            preferences.getString(prefixedKey(key), null)
        } catch (e: Exception) {
            Logger.error(tag, "Failed to read item with key=$key", e)
            null
        }
}
