/*
 * Receives an incoming map-click binder transaction, reads the clicked LatLng with LatLng.CREATOR
 * and passes it to the subclass's onMapClick, then writes an empty success reply. Subclasses
 * implement only onMapClick, because dispatchTransaction is final.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import maps.model.delegate.BinderStub;
import maps.model.delegate.ParcelHelper;

public abstract class MapClickListenerStub extends BinderStub implements MapClickListener {
    public MapClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMapClickListener");
    }

    // Only transaction code 1, the callback itself, is handled here.
    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 1) {
            // Returning false leaves any other transaction code unhandled by this method.
            return false;
        }
        LatLng latLng = (LatLng) ParcelHelper.readParcelable(parcel, LatLng.CREATOR);
        ParcelHelper.enforceNoDataAvail(parcel);
        onMapClick(latLng);
        parcel2.writeNoException();
        return true;
    }
}
