/*
 * Client-side Binder proxy for a tile overlay. Setters write one value to a parcel and send it
 * with transactNoReply. Getters send an empty parcel with transactForReply, read a float, int or
 * boolean, and recycle the reply before returning. Each method has its own fixed code shared with
 * the remote implementation, and a setter never shares a code with its getter.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class TileOverlayDelegateProxy extends BinderProxy implements TileOverlayDelegate {
    public TileOverlayDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
    }

    @Override
    public final void setFadeIn(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        // The flag is sent as 1 or 0; setFadeIn(false) sends 0 under code 10, and getFadeIn reads
        // it back under code 11.
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(10, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setTransparency(float transparency) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // Transparency is passed through unchanged as a float, and this proxy applies no range
        // check before sending it.
        obtainAndWriteInterfaceToken.writeFloat(transparency);
        transactNoReply(12, obtainAndWriteInterfaceToken);
    }

    @Override
    public final float getZIndex() throws RemoteException {
        // The float is read from the reply before recycle, and nothing else is expected in the
        // reply.
        Parcel transactForReply = transactForReply(5, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }

    @Override
    public final float getTransparency() throws RemoteException {
        Parcel transactForReply = transactForReply(13, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }

    @Override
    public final int getDiskCacheSize() throws RemoteException {
        // Returns whatever int the remote side writes; this proxy gives it no unit or range.
        Parcel transactForReply = transactForReply(9, obtainParcel());
        int readInt = transactForReply.readInt();
        transactForReply.recycle();
        return readInt;
    }

    @Override
    public final void clearTileCache() throws RemoteException {
        // Sends an empty request under code 2 and returns nothing, so completion on the remote
        // side is not confirmed here.
        transactNoReply(2, obtainParcel());
    }

    @Override
    public final boolean isVisible() throws RemoteException {
        Parcel transactForReply = transactForReply(7, obtainParcel());
        // Decoded with ParcelHelper.readBoolean, matching the 1 or 0 that setVisible sends.
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final boolean getFadeIn() throws RemoteException {
        Parcel transactForReply = transactForReply(11, obtainParcel());
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final void setVisible(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(6, obtainAndWriteInterfaceToken);
    }

    @Override
    public final boolean equalsRemote(TileOverlayDelegate tileOverlayDelegate) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The other overlay is written as a binder, so the remote side compares the actual remote
        // objects.
        ParcelHelper.writeStrongInterface(obtainAndWriteInterfaceToken, tileOverlayDelegate);
        Parcel transactForReply = transactForReply(8, obtainAndWriteInterfaceToken);
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final void setZIndex(float zIndex) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(zIndex);
        transactNoReply(4, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void remove() throws RemoteException {
        // Empty request under code 1; after removal, later calls on this proxy still go out to the
        // remote side.
        transactNoReply(1, obtainParcel());
    }
}
