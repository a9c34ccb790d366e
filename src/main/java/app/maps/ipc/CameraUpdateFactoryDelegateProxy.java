/*
 * Client-side proxy that asks a remote factory to build camera updates. Every method writes its
 * arguments in a fixed order into a parcel from obtainData and sends it with its code through
 * transactForReply. It then reads back one binder as an IObjectWrapper and recycles the reply. The
 * wrappers are opaque handles to updates built remotely, and this class never inspects them. Codes
 * run from 1 for zoomIn to 10 for newLatLngBounds and must match the remote interface.
 */
package app.maps.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.model.delegate.BinderProxy;
import maps.model.delegate.ParcelHelper;
import wrapper.IObjectWrapper;
import wrapper.IObjectWrapper.ObjectWrapperStub;

public final class CameraUpdateFactoryDelegateProxy extends BinderProxy implements CameraUpdateFactoryDelegate {
    public CameraUpdateFactoryDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final IObjectWrapper zoomBy(float amount) throws RemoteException {
        /* 5 */
        Parcel parcel = obtainData();
        // The amount is a relative zoom change sent as a float; for example, 2.0f asks for two
        // levels closer, and a negative value zooms out.
        parcel.writeFloat(amount);

        /* 5 sent */
        parcel = transactForReply(5 /* zoomBy */, parcel);

        /* 5 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper zoomByWithFocus(float amount, int x, int y) throws RemoteException {
        /* 6 */
        Parcel parcel = obtainData();
        // Order matters here: the float amount goes first, then the screen focus x and y as ints,
        // in the order the remote side reads them.
        parcel.writeFloat(amount);
        parcel.writeInt(x);
        parcel.writeInt(y);

        /* 6 sent */
        parcel = transactForReply(6 /* zoomByWithFocus */, parcel);

        /* 6 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        // The reply is recycled only after the binder has been read out of it.
        parcel.recycle();
        return res;
    }

    /**
     * zoomOut and zoomIn take no arguments, so the empty parcel from obtainData is sent directly.
     */
    @Override
    public final IObjectWrapper zoomOut() throws RemoteException {
        /* 2 */
        Parcel parcel = transactForReply(2 /* zoomOut */, obtainData());

        /* 2 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException {
        /* 9 */
        Parcel parcel = obtainData();
        // The location goes first and the zoom level after it; swapping them would misalign the
        // remote read.
        ParcelHelper.writeParcelable(parcel, latLng);
        parcel.writeFloat(zoom);

        /* 9 sent */
        parcel = transactForReply(9 /* newLatLngZoom */, parcel);

        /* 9 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper scrollBy(float x, float y) throws RemoteException {
        /* 3 */
        Parcel parcel = obtainData();
        // x is written before y, both as floats giving the pixel distances to scroll the camera.
        parcel.writeFloat(x);
        parcel.writeFloat(y);

        /* 3 sent */
        parcel = transactForReply(3 /* scrollBy */, parcel);

        /* 3 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper newLatLng(LatLng latLng) throws RemoteException {
        /* 8 */
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, latLng);

        /* 8 sent */
        parcel = transactForReply(8 /* newLatLng */, parcel);

        /* 8 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper newLatLngBounds(LatLngBounds bounds, int padding) throws RemoteException {
        /* 10 */
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, bounds);
        // The padding, in pixels, follows the bounds as an int; for example, 50 keeps the bounds
        // 50 pixels in from each edge of the map.
        parcel.writeInt(padding);

        /* 10 sent */
        parcel = transactForReply(10 /* newLatLngBounds */, parcel);

        /* 10 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper newCameraPosition(CameraPosition position) throws RemoteException {
        /* 7 */
        Parcel parcel = obtainData();
        // The whole CameraPosition travels as one parcelable, so its target, zoom, tilt and
        // bearing are set together.
        ParcelHelper.writeParcelable(parcel, position);

        /* 7 sent */
        parcel = transactForReply(7 /* newCameraPosition */, parcel);

        /* 7 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper zoomTo(float zoom) throws RemoteException {
        /* 4 */
        Parcel parcel = obtainData();
        // zoomTo sends an absolute level, unlike zoomBy, which sends a relative change.
        parcel.writeFloat(zoom);

        /* 4 sent */
        parcel = transactForReply(4 /* zoomTo */, parcel);

        /* 4 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }

    @Override
    public final IObjectWrapper zoomIn() throws RemoteException {
        /* 1 */
        Parcel parcel = transactForReply(1 /* zoomIn */, obtainData());

        /* 1 returned */
        IObjectWrapper res = ObjectWrapperStub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return res;
    }
}
