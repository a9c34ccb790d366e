/*
 * Receives incoming binder calls for an info window adapter and hands them to the subclass. Codes
 * 1 and 2 each read one marker binder and turn it into a MarkerDelegate. They then run the
 * enforceNoDataAvail check on the input and call getInfoWindow or getInfoContents. Finally they
 * write back the returned wrapper after a success status.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.MarkerDelegate;
import maps.model.delegate.MarkerDelegateFactory;
import maps.model.delegate.ParcelHelper;
import wrapper.IObjectWrapper;

public abstract class InfoWindowAdapterStub extends BinderStub implements InfoWindowAdapter {
    public InfoWindowAdapterStub() {
        super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1: // getInfoWindow
                MarkerDelegate marker1 = MarkerDelegateFactory.asInterface(data.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(data);

                IObjectWrapper res = getInfoWindow(marker1);

                // The status header must come before the result so that the caller's proxy can
                // read it before the wrapper binder.
                reply.writeNoException();
                ParcelHelper.writeInterface(reply, res);

                return true;
            case 2: // getInfoContents
                MarkerDelegate marker2 = MarkerDelegateFactory.asInterface(data.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(data);

                IObjectWrapper res2 = getInfoContents(marker2);

                reply.writeNoException();
                ParcelHelper.writeInterface(reply, res2);

                return true;
        }

        // Any other code is reported as unhandled by returning false.
        return false;
    }
}
