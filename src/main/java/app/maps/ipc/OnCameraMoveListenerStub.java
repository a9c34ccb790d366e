/*
 * Receives the argument-free camera move binder call, code 1, forwards it to onCameraMove and
 * replies with only a success status.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;

public abstract class OnCameraMoveListenerStub extends BinderStub implements OnCameraMoveListener {
    public OnCameraMoveListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Other codes return false as unhandled.
        if (code != 1) {
            return false;
        }

        onCameraMove();

        reply.writeNoException();
        return true;
    }
}
