/*
 * Client-side proxy that asks a remote tile provider for one tile. getTile writes x, y and zoom in
 * that order, sends them under code 1, and rebuilds the Tile from the reply through Tile.CREATOR
 * before recycling it.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public final class TileProviderDelegateProxy extends BinderProxy implements TileProviderDelegate {
    public TileProviderDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    @Override
    public final Tile getTile(int x, int y, int zoom) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The order x, y, zoom matches how TileProviderDelegateStub reads them; swapping two would
        // request a different tile without any error.
        obtainAndWriteInterfaceToken.writeInt(x);
        obtainAndWriteInterfaceToken.writeInt(y);
        obtainAndWriteInterfaceToken.writeInt(zoom);
        Parcel transactForReply = transactForReply(1, obtainAndWriteInterfaceToken);
        // The Tile is built from the reply before recycle; whether it can be null depends on how
        // the remote side wrote it.
        Tile tile = (Tile) ParcelHelper.readParcelable(transactForReply, Tile.CREATOR);
        transactForReply.recycle();
        return tile;
    }
}
