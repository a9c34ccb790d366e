/*
 * Receives marker drag binder calls and routes each one to the matching callback. Every code
 * carries one marker binder, which is converted to a MarkerDelegate. The cases differ only in
 * which method they call, and all share the status-only reply written after the switch.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.MarkerDelegate;
import maps.model.delegate.MarkerDelegateFactory;
import maps.model.delegate.ParcelHelper;

public abstract class OnMarkerDragListenerStub extends BinderStub implements OnMarkerDragListener {
    public OnMarkerDragListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMarkerDragListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes are not in callback order: 1 is drag start, 2 is drag end and 3 is an ongoing
        // drag.
        switch (code) {
            case 1:
                MarkerDelegate marker1 = MarkerDelegateFactory.asInterface(data.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(data);

                onMarkerDragStart(marker1);
                break;
            case 2:
                MarkerDelegate marker2 = MarkerDelegateFactory.asInterface(data.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(data);

                onMarkerDragEnd(marker2);
                break;
            case 3:
                MarkerDelegate marker3 = MarkerDelegateFactory.asInterface(data.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(data);

                onMarkerDrag(marker3);
                break;
            default:
                // Unknown codes skip the reply write and report the call as unhandled.
                return false;
        }

        reply.writeNoException();
        return true;
    }
}
