/*
 * Receives the camera move started binder call, reads the single int reason and passes it to
 * onCameraMoveStarted, replying with only a status.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;
import maps.model.delegate.ParcelHelper;

public abstract class OnCameraMoveStartedListenerStub extends BinderStub implements OnCameraMoveStartedListener {
    public OnCameraMoveStartedListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveStartedListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        // The reason is passed on as a raw int, with no range check here.
        int reason = data.readInt();
        ParcelHelper.enforceNoDataAvail(data);

        onCameraMoveStarted(reason);

        reply.writeNoException();
        return true;
    }
}
