/*
 * A source of device locations: startLocationUpdates gives a flow of locations at the requested
 * interval, stopLocationUpdates ends the updates.
 */
package com.bd.android.shared.location

import android.location.Location
import kotlinx.coroutines.flow.Flow

interface LocationClient {
    fun startLocationUpdates(intervalMillis: Long): Flow<Location>

    fun stopLocationUpdates()
}
