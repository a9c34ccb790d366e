/*
 * Client-side proxy that turns map view calls into binder transactions on the remote map view
 * delegate. Each method fills a parcel from obtainData and sends it with its transaction code. It
 * then either ignores the reply through transactVoid, or reads the reply from transactForReply and
 * recycles it. Only onCreate, onSaveInstanceState and getMapAsync send arguments.
 */
package app.maps.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import maps.model.delegate.BinderProxy;
import maps.model.delegate.ParcelHelper;
import wrapper.IObjectWrapper;
import wrapper.IObjectWrapper.ObjectWrapperStub;

public final class MapViewDelegateProxy extends BinderProxy implements MapViewDelegate {
    public MapViewDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IMapViewDelegate");
    }

    @Override
    public final void getMapAsync(OnMapReadyCallback callback) throws RemoteException {
        /* 9 */
        Parcel parcel = obtainData();
        // The callback is written as an interface binder, so the remote side can call onMapReady
        // back into this process.
        ParcelHelper.writeInterface(parcel, callback);

        /* 9 sent */
        transactVoid(9 /* getMapAsync */, parcel);
    }

    @Override
    public final IObjectWrapper getView() throws RemoteException {
        /* 8 */
        Parcel parcel = transactForReply(8 /* getView */, obtainData());

        /* 8 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());

        // The reply parcel from transactForReply is released only after the wrapper has been read
        // out of it.
        parcel.recycle();
        return res;
    }

    @Override
    public final void onResume() throws RemoteException {
        /* 3 */
        Parcel parcel = obtainData();

        transactVoid(3 /* onResume */, parcel);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        /* 7 */
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, bundle);

        /* 7 sent */
        parcel = transactForReply(7 /* onSaveInstanceState */, parcel);

        /* 7 returned */
        if (parcel.readInt() != 0) {
            // A nonzero flag means the remote side wrote a bundle back, and its entries are read
            // into the caller's bundle. The saved state therefore returns through the argument
            // rather than as a return value.
            bundle.readFromParcel(parcel);
        }
        parcel.recycle();
    }

    @Override
    public final void onStart() throws RemoteException {
        /* 12 */
        Parcel parcel = obtainData();

        transactVoid(12 /* onStart */, parcel);
    }

    @Override
    public final void onDestroy() throws RemoteException {
        /* 5 */
        Parcel parcel = obtainData();

        transactVoid(5 /* onDestroy */, parcel);
    }

    @Override
    public final void onStop() throws RemoteException {
        /* 13 */
        Parcel parcel = obtainData();

        transactVoid(13 /* onStop */, parcel);
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        /* 2 */
        Parcel parcel = obtainData();
        // onCreate sends the bundle but ignores any reply, unlike onSaveInstanceState, which reads
        // one back.
        ParcelHelper.writeParcelable(parcel, bundle);

        transactVoid(2 /* onCreate */, parcel);
    }

    @Override
    public final void onPause() throws RemoteException {
        /* 4 */
        Parcel parcel = obtainData();

        transactVoid(4 /* onPause */, parcel);
    }
}
