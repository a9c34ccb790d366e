/*
 * Receives the single binder call that hands over a ready map and passes it to onMapReady. The
 * incoming binder becomes a GoogleMapDelegate, either the in-process object itself or a
 * GoogleMapDelegateProxy around it. Either way, the subclass works through one interface.
 */
package app.maps.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.ParcelHelper;

public abstract class OnMapReadyCallbackStub extends BinderStub implements OnMapReadyCallback {
    public OnMapReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only code 1 is known; every other code is left unhandled.
        if (code != 1) {
            return false;
        }
        IBinder binder = data.readStrongBinder();
        GoogleMapDelegate googleMap;
        // A null binder is passed on as a null map rather than wrapped.
        if (binder == null) {
            googleMap = null;
        } else {
            // Use the local implementation when the binder lives in this process, otherwise wrap it in a proxy
            IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            googleMap = local instanceof GoogleMapDelegate ? (GoogleMapDelegate) local : new GoogleMapDelegateProxy(binder);
        }
        ParcelHelper.enforceNoDataAvail(data);

        onMapReady(googleMap);

        // The reply holds only the status, because onMapReady returns nothing.
        reply.writeNoException();
        return true;
    }
}
