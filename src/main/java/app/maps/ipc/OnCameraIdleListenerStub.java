/*
 * Receives the argument-free camera idle binder call, code 1, forwards it to onCameraIdle and
 * replies with only a success status.
 */
package app.maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderStub;

public abstract class OnCameraIdleListenerStub extends BinderStub implements OnCameraIdleListener {
    public OnCameraIdleListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Other codes return false as unhandled.
        if (code != 1) {
            return false;
        }

        onCameraIdle();

        reply.writeNoException();
        return true;
    }
}
