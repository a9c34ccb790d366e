/*
 * The push registrations of this device (PushHttpRequest), one entry per tag (sender, app, topic,
 * destination) with its state ("sent", "register_delay", "not_set"), plus the FCM token they were
 * made with and, in webhook mode, the dispatch meta. Kept in the private "bd.push.registrations"
 * preferences.
 */
package com.bd.android.connect.push

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class PushRegistrationStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("bd.push.registrations", Context.MODE_PRIVATE)

    /** One stored entry, read from its JSON text (null gives an entry with nothing set). */
    inner class Registration(entry: String?) {
        private val json = entry?.let { JSONObject(it) } ?: JSONObject()

        private fun field(key: String): String? = if (json.isNull(key)) null else json.optString(key)

        fun getSenderId(): String? = field("sender_id")
        fun getAppId(): String? = field("app_id")
        fun getTopic(): String? = field("topic")
        fun getDestination(): String? = field("destination")
    }

    fun getTags(): Set<String> =
        prefs.all.keys.filter { it.startsWith(ENTRY) }.map { it.removePrefix(ENTRY) }.toSet()

    fun getEntry(tag: String): String? = prefs.getString(ENTRY + tag, null)

    fun saveRegistration(tag: String, senderId: String, appId: String, topic: String, state: String, destination: String?) {
        val entry = JSONObject()
            .put("sender_id", senderId)
            .put("app_id", appId)
            .put("topic", topic)
            .put("state", state)
            .putOpt("destination", destination)
        prefs.edit().putString(ENTRY + tag, entry.toString()).apply()
    }

    fun getState(tag: String): String =
        getEntry(tag)?.let { JSONObject(it).optString("state", NOT_SET) } ?: NOT_SET

    fun setState(tag: String, state: String) {
        val entry = getEntry(tag)?.let { JSONObject(it) } ?: return
        prefs.edit().putString(ENTRY + tag, entry.put("state", state).toString()).apply()
    }

    /** A registration the cloud took or that waits for a retry. */
    fun isActive(tag: String): Boolean = getState(tag).let { it == "sent" || it == "register_delay" }

    fun remove(tag: String) {
        prefs.edit().remove(ENTRY + tag).apply()
    }

    fun getGoogleId(): String? = prefs.getString("google_id", null)

    fun setGoogleId(googleId: String?) {
        prefs.edit().putString("google_id", googleId).apply()
    }

    fun getDispatchMeta(): String? = prefs.getString("dispatch_meta", null)

    fun setDispatchMeta(dispatchMeta: String?) {
        prefs.edit().putString("dispatch_meta", dispatchMeta).apply()
    }

    /** Forgets every registration (logout); the token and dispatch meta stay. */
    fun clear() {
        val edit = prefs.edit()
        getTags().forEach { edit.remove(ENTRY + it) }
        edit.apply()
    }

    companion object {
        private const val ENTRY = "reg."
        private const val NOT_SET = "not_set"

        @Volatile
        private var instance: PushRegistrationStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushRegistrationStore =
            instance ?: PushRegistrationStore(context).also { instance = it }
    }
}
