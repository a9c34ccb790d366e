/*
 * Client-side Binder proxy for a circle. Each setter writes one value to a parcel and calls
 * transactNoReply with a fixed code. getFillColor, getId and equalsRemote call transactForReply,
 * read a single value and recycle the reply before returning. The codes and argument encodings
 * must match the remote implementation exactly, because the receiver dispatches on the code alone.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class CircleDelegateProxy extends BinderProxy implements CircleDelegate {
    public CircleDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

    @Override
    public final void setRadius(double radius) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The radius is sent as a double, not a float, so the remote side must read eight bytes
        // here; for example, 250.0 travels under code 5.
        obtainAndWriteInterfaceToken.writeDouble(radius);
        transactNoReply(5, obtainAndWriteInterfaceToken);
    }

    @Override
    public final boolean equalsRemote(CircleDelegate circleDelegate) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The other circle goes across as a binder, so equality is decided on the remote side, not
        // by comparing proxy objects here.
        ParcelHelper.writeStrongInterface(obtainAndWriteInterfaceToken, circleDelegate);
        Parcel transactForReply = transactForReply(17, obtainAndWriteInterfaceToken);
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final void setVisible(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        // Sent as int 1 for true and 0 for false under code 15.
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(15, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setZIndex(float zIndex) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(zIndex);
        transactNoReply(13, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setFillColor(int fillColor) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeInt(fillColor);
        // The fill colour is sent as a single int under code 11 and read back by getFillColor
        // under its own code 12.
        transactNoReply(11, obtainAndWriteInterfaceToken);
    }

    @Override
    public final int getFillColor() throws RemoteException {
        // The reply is read before recycle; the int comes back in the same form setFillColor
        // sends.
        Parcel transactForReply = transactForReply(12, obtainParcel());
        int readInt = transactForReply.readInt();
        transactForReply.recycle();
        return readInt;
    }

    @Override
    public final String getId() throws RemoteException {
        // The id is read with readString; a null id written by the remote side is returned as
        // null.
        Parcel transactForReply = transactForReply(2, obtainParcel());
        String string = transactForReply.readString();
        transactForReply.recycle();
        return string;
    }

    @Override
    public final void setCenter(LatLng center) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The LatLng goes through ParcelHelper, so it is encoded the way the remote side decodes
        // parcelable arguments.
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, center);
        transactNoReply(3, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void remove() throws RemoteException {
        // Sends an empty request under code 1 and returns nothing.
        transactNoReply(1, obtainParcel());
    }

    @Override
    public final void setStrokeColor(int strokeColor) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeInt(strokeColor);
        transactNoReply(9, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setStrokeWidth(float strokeWidth) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(strokeWidth);
        // Stroke width is sent as an unchecked float under code 7.
        transactNoReply(7, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setClickable(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(19, obtainAndWriteInterfaceToken);
    }
}
