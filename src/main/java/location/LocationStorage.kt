/*
 * Keeps the last location the anti-theft service received (latitude, longitude, accuracy, time),
 * in the SDK's shared preferences.
 */
package location

import android.content.Context
import android.location.Location
import com.lantavia.evrovio.sdk.core.EvroVioProvider

object LocationStorage {
    private const val PREFS = "antitheft_location"

    fun save(location: Location) {
        EvroVioProvider.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("latitude", location.latitude.toString())
            .putString("longitude", location.longitude.toString())
            .putFloat("accuracy", location.accuracy)
            .putLong("time", location.time)
            .apply()
    }
}
