/*
 * A LocationClient over the fused location provider: the flow first sends the last known
 * location, if any, and then every update the provider reports at the interval asked for. Closing
 * the flow, or stopLocationUpdates, removes the updates.
 */
package location

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import com.bd.android.shared.location.LocationClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class FusedLocationClient(private val client: FusedLocationProviderClient) : LocationClient {
    private var callback: LocationCallback? = null

    @SuppressLint("MissingPermission")
    override fun startLocationUpdates(intervalMillis: Long): Flow<Location> = callbackFlow {
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach { trySend(it) }
            }
        }
        callback = locationCallback
        client.lastLocation.addOnSuccessListener { location -> if (location != null) trySend(location) }
        val request = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalMillis).build()
        client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            .addOnFailureListener { close(it) }
        awaitClose { client.removeLocationUpdates(locationCallback) }
    }

    override fun stopLocationUpdates() {
        callback?.let { client.removeLocationUpdates(it) }
        callback = null
    }
}
