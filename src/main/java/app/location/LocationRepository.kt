/*
 * Remembers when a location was last sent to the cloud, in the SDK's shared preferences.
 */
package app.location

import android.content.Context
import com.lantavia.evrovio.sdk.core.EvroVioProvider

object LocationRepository {
    private const val PREFS = "antitheft_location"
    private const val KEY_LAST_SENT_TIME = "last_sent_time"

    fun setLastSentTime(time: Long) {
        EvroVioProvider.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_SENT_TIME, time)
            .apply()
    }
}
