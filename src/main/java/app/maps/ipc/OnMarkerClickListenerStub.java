/*
 * Receives the marker click binder call, converts the binder to a MarkerDelegate and returns the
 * subclass's boolean verdict to the caller.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.MarkerDelegate;
import maps.model.delegate.MarkerDelegateFactory;
import maps.model.delegate.ParcelHelper;

public abstract class OnMarkerClickListenerStub extends BinderStub implements OnMarkerClickListener {
    public OnMarkerClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMarkerClickListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only code 1 is known; other codes are left unhandled.
        if (code != 1) {
            return false;
        }
        MarkerDelegate marker = MarkerDelegateFactory.asInterface(data.readStrongBinder());
        ParcelHelper.enforceNoDataAvail(data);

        boolean res = onMarkerClick(marker);

        reply.writeNoException();
        // The boolean goes back as an int, 1 for true and 0 for false, after the status header.
        reply.writeInt(res ? 1 : 0);
        return true;
    }
}
