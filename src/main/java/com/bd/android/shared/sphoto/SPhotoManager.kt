/*
 * Whether a snap photo (the photo taken on a failed unlock) is on, per screen that takes one. The
 * switches are kept in shared preferences of the SDK context.
 */
package com.bd.android.shared.sphoto

import android.content.Context
import com.lantavia.evrovio.sdk.core.EvroVioProvider

class SPhotoManager private constructor(private val context: Context) {

    enum class Screen {
        ANTITHEFT
    }

    private val prefs get() = context.getSharedPreferences("sphoto", Context.MODE_PRIVATE)

    fun isEnabled(screen: Screen): Boolean = prefs.getBoolean(screen.name, false)

    fun setEnabled(screen: Screen, enabled: Boolean) {
        prefs.edit().putBoolean(screen.name, enabled).apply()
    }

    companion object {
        @Volatile
        private var instance: SPhotoManager? = null

        @JvmStatic
        fun getInstance(): SPhotoManager =
            instance ?: synchronized(this) {
                instance ?: SPhotoManager(EvroVioProvider.context.applicationContext).also { instance = it }
            }
    }
}
