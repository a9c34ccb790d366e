/*
 * Binder callback contract that delivers the coordinates of a map click as a LatLng.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface OnMapClickListener extends IInterface {
    void onMapClick(LatLng latLng) throws RemoteException;
}
