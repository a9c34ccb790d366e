// Stand-in for Google Play services' location.LocationCallback (AAR, not on the class path).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
