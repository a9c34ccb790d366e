/*
 * Receives an incoming info-window long-click binder transaction, turns its marker binder into a
 * MarkerDelegate and hands it to the subclass's onInfoWindowLongClick. Subclasses supply only that
 * callback, because dispatchTransaction is final.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.MarkerDelegate;
import maps.model.delegate.MarkerDelegateFactory;
import maps.model.delegate.ParcelHelper;

public abstract class InfoWindowLongClickListenerStub extends BinderStub implements InfoWindowLongClickListener {
    public InfoWindowLongClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnInfoWindowLongClickListener");
    }

    // Only transaction code 1, the callback itself, is handled here.
    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 1) {
            return false;
        }
        MarkerDelegate markerDelegate = MarkerDelegateFactory.asInterface(parcel.readStrongBinder());
        ParcelHelper.enforceNoDataAvail(parcel);
        onInfoWindowLongClick(markerDelegate);
        // The empty success reply is written only after the callback returns; a RemoteException
        // thrown by the callback skips it.
        parcel2.writeNoException();
        return true;
    }
}
