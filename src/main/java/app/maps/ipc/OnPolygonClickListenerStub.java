/*
 * Receives the polygon click binder call, converts the incoming binder to a PolygonDelegate
 * through PolygonDelegateFactory and passes it to onPolygonClick.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.ParcelHelper;
import maps.model.delegate.PolygonDelegate;
import maps.model.delegate.PolygonDelegateFactory;

public abstract class OnPolygonClickListenerStub extends BinderStub implements OnPolygonClickListener {
    public OnPolygonClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnPolygonClickListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Other codes are left unhandled.
        if (code != 1) {
            return false;
        }
        PolygonDelegate polygon = PolygonDelegateFactory.asInterface(data.readStrongBinder());
        ParcelHelper.enforceNoDataAvail(data);

        onPolygonClick(polygon);

        // No result is returned, so the reply carries only the status, unlike the marker click
        // stub's boolean.
        reply.writeNoException();
        return true;
    }
}
