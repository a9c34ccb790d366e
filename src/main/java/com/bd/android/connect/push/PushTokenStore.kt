/*
 * The device's FCM token as last seen, and the state of its registration with the cloud
 * ("not_set" until a registration with it completes), in the private "bd.push.token" preferences.
 */
package com.bd.android.connect.push

import android.content.Context
import android.content.SharedPreferences

class PushTokenStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("bd.push.token", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString("token", null)

    fun setToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    fun getRegistrationState(): String = prefs.getString("registration_state", "not_set")!!

    fun setRegistrationState(state: String) {
        prefs.edit().putString("registration_state", state).apply()
    }

    companion object {
        @Volatile
        private var instance: PushTokenStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushTokenStore =
            instance ?: PushTokenStore(context).also { instance = it }
    }
}
