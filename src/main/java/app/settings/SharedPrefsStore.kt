/*
 * Implements KeyValueStore over a single Android SharedPreferences file. init must be called with
 * a Context before anything is persisted: until then reads return null, false from contains, or
 * the supplied default, and writes are silently ignored. Each write opens its own editor and calls
 * apply, which updates the in-memory values at once and writes to disk asynchronously. The
 * companion object lazily creates one shared instance.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

open class SharedPrefsStore : KeyValueStore {
    /**
     * Null until init runs; every method checks it before touching the preferences.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // MODE_PRIVATE limits the file to the calling app, and calling init again simply reopens
        // the same named file.
        this.prefs = context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE)
    }

    override fun get(key: String): String? {
        if (prefs != null) {
            return prefs!!.getString(key, null)
        }
        return null
    }

    override fun put(key: String, value: String) {
        if (prefs != null) {
            val editor = prefs!!.edit()
            if (editor != null) {
                editor.putString(key, value)?.apply()
            }
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        if (prefs != null) {
            return prefs!!.getBoolean(key, defValue)
        }
        return defValue
    }

    override fun contains(key: String): Boolean {
        if (prefs != null) {
            return prefs!!.contains(key)
        }
        return false
    }

    override fun getInt(key: String, defValue: Int): Int {
        if (prefs != null) {
            return prefs!!.getInt(key, defValue)
        }
        return defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        if (prefs != null) {
            return prefs!!.getLong(key, defValue)
        }
        return defValue
    }

    override fun putBoolean(key: String, value: Boolean) {
        if (prefs != null) {
            val editor = prefs!!.edit()
            if (editor != null) {
                editor.putBoolean(key, value)?.apply()
            }
        }
    }

    override fun putInt(key: String, value: Int) {
        if (prefs != null) {
            val editor = prefs!!.edit()
            if (editor != null) {
                editor.putInt(key, value)?.apply()
            }
        }
    }

    override fun putLong(key: String, value: Long) {
        if (prefs != null) {
            val editor = prefs!!.edit()
            if (editor != null) {
                editor.putLong(key, value)?.apply()
            }
        }
    }

    override fun remove(key: String) {
        if (prefs != null) {
            val editor = prefs!!.edit()
            if (editor != null) {
                editor.remove(key)?.apply()
            }
        }
    }

    companion object {
        private var instance: SharedPrefsStore? = null

        /**
         * Creates the instance on the first call and returns that same object afterwards; init
         * still has to be called on it before it stores anything.
         */
        fun getInstance(): SharedPrefsStore {
            var current = instance
            if (current == null) {
                current = SharedPrefsStore()
                instance = current
            }
            return current
        }
    }
}
