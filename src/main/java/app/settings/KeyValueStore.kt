/*
 * Defines the string, boolean, int and long reads and writes that AppSettings relies on.
 */
package app.settings

/**
 * Simple key-value abstraction used by [AppSettings]. A platform-specific implementation provides
 * the actual persistence layer.
 */
interface KeyValueStore {
    fun get(key: String): String?
    fun put(key: String, value: String)

    /**
     * The typed getters take a caller-supplied default, while get returns a nullable String.
     */
    fun getBoolean(key: String, defValue: Boolean): Boolean
    /**
     * Lets callers tell a missing key apart from a stored value.
     */
    fun contains(key: String): Boolean

    fun getInt(key: String, defValue: Int): Int
    fun getLong(key: String, defValue: Long): Long

    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)

    fun remove(key: String)
}
