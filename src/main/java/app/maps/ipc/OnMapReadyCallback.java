/*
 * Binder callback that hands over the map delegate once it is ready.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface OnMapReadyCallback extends IInterface {
    void onMapReady(GoogleMapDelegate googleMap) throws RemoteException;
}
