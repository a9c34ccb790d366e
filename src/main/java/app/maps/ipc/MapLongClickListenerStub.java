/*
 * Receives an incoming map long-click binder transaction, unparcels the pressed LatLng and
 * forwards it to the subclass's onMapLongClick before writing an empty success reply. It follows
 * MapClickListenerStub except for the descriptor and the callback.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import maps.model.delegate.BinderStub;
import maps.model.delegate.ParcelHelper;

public abstract class MapLongClickListenerStub extends BinderStub implements MapLongClickListener {
    public MapLongClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
    }

    // Only transaction code 1, the callback itself, is handled here.
    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 1) {
            return false;
        }
        LatLng latLng = (LatLng) ParcelHelper.readParcelable(parcel, LatLng.CREATOR);
        ParcelHelper.enforceNoDataAvail(parcel);
        onMapLongClick(latLng);
        // Reached only when onMapLongClick returns normally; an exception from it leaves the reply
        // unwritten here.
        parcel2.writeNoException();
        return true;
    }
}
