/*
 * Client-side Binder proxy for a polyline. Each method puts its arguments into a parcel from
 * obtainParcel and sends it under a fixed integer code through BinderProxy. Setters use
 * transactNoReply, while getters and equalsRemote use transactForReply, decode one value from the
 * reply and recycle it before returning. The codes and the order of arguments are a contract with
 * the remote implementation, so changing either on one side only breaks the call.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Cap;

import java.util.List;

public final class PolylineDelegateProxy extends BinderProxy implements PolylineDelegate {
    public PolylineDelegateProxy(IBinder iBinder) {
        // The descriptor must be the same string PolylineDelegateStub.asInterface queries, so both
        // ends agree on the interface.
        super(iBinder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final void setStartCap(Cap startCap) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The Cap goes through ParcelHelper rather than a direct write so that it is encoded the
        // same way the remote side decodes parcelable arguments.
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, startCap);
        transactNoReply(19, obtainAndWriteInterfaceToken);
    }

    @Override
    public final boolean equalsRemote(PolylineDelegate polylineDelegate) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The other delegate is sent as a binder, so the comparison happens on the remote side
        // against its real object, not against this local proxy.
        ParcelHelper.writeStrongInterface(obtainAndWriteInterfaceToken, polylineDelegate);
        Parcel transactForReply = transactForReply(15, obtainAndWriteInterfaceToken);
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        // The boolean must be read before recycle, because a recycled parcel goes back to the pool
        // and its contents are no longer valid.
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final void setColor(int color) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeInt(color);
        transactNoReply(7, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setPoints(List list) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // writeTypedList writes a count and then each element; a null list is written as count -1,
        // and each element must be Parcelable or the write fails with ClassCastException.
        obtainAndWriteInterfaceToken.writeTypedList(list);
        transactNoReply(25, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setGeodesic(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        // Booleans travel as an int, 1 for true and 0 for false; setGeodesic(true), for example,
        // sends 1 under code 11.
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(11, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setClickable(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(13, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setPattern(List list) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeTypedList(list);
        transactNoReply(3, obtainAndWriteInterfaceToken);
    }

    @Override
    public final String getId() throws RemoteException {
        // No arguments, so the freshly obtained parcel is sent as is; the id string is read out
        // before the reply is recycled.
        Parcel transactForReply = transactForReply(2, obtainParcel());
        String string = transactForReply.readString();
        transactForReply.recycle();
        return string;
    }

    @Override
    public final void setEndCap(Cap endCap) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, endCap);
        transactNoReply(21, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void remove() throws RemoteException {
        // Sends an empty request under code 1 and gets no value back, so this proxy cannot tell
        // whether the remote removal did anything.
        transactNoReply(1, obtainParcel());
    }

    @Override
    public final void setWidth(float width) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(width);
        transactNoReply(5, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setJointType(int jointType) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeInt(jointType);
        transactNoReply(23, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setVisible(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(17, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setZIndex(float zIndex) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(zIndex);
        transactNoReply(9, obtainAndWriteInterfaceToken);
    }

    @Override
    public final int getColor() throws RemoteException {
        // The colour comes back as one int, the same form setColor sends; getColor keeps its own
        // code 16, separate from setColor's 7.
        Parcel transactForReply = transactForReply(16, obtainParcel());
        int readInt = transactForReply.readInt();
        transactForReply.recycle();
        return readInt;
    }
}
