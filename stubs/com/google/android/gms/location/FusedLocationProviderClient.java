// Stand-in for Google Play services' location.FusedLocationProviderClient (AAR, not on the class path):
// answers from the framework LocationManager, on its fused provider when there is one, else on the
// enabled providers (high accuracy prefers GPS).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> completionSource = new TaskCompletionSource<>();
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            completionSource.setResult(newest);
        } catch (SecurityException e) {
            completionSource.setException(e);
        }
        return completionSource.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        try {
            LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            locationManager.requestLocationUpdates(provider(request), request.getIntervalMillis(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
            synchronized (listeners) {
                listeners.put(callback, listener);
            }
            completionSource.setResult(null);
        } catch (RuntimeException e) {
            completionSource.setException(e);
        }
        return completionSource.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        completionSource.setResult(null);
        return completionSource.getTask();
    }

    private String provider(LocationRequest request) {
        List<String> enabled = locationManager.getProviders(true);
        if (enabled.contains(LocationManager.FUSED_PROVIDER)) {
            return LocationManager.FUSED_PROVIDER;
        }
        if (request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY && enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return enabled.isEmpty() ? LocationManager.GPS_PROVIDER : enabled.get(0);
    }
}
