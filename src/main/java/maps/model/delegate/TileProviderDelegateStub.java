/*
 * Server side of the tile provider interface. asInterface resolves a binder to a local
 * TileProviderDelegate or a TileProviderDelegateProxy. dispatchTransaction decodes incoming
 * requests, calls the subclass's getTile and writes the result into the reply. Subclasses supply
 * only getTile; the decoding and reply layout here mirror what TileProviderDelegateProxy writes
 * and reads.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public abstract class TileProviderDelegateStub extends BinderStub implements TileProviderDelegate {
    public static TileProviderDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        return queryLocalInterface instanceof TileProviderDelegate ? (TileProviderDelegate) queryLocalInterface : new TileProviderDelegateProxy(iBinder);
    }

    public TileProviderDelegateStub() {
        // Unlike the other stubs in this package, it passes the interface descriptor to BinderStub
        // rather than null, and it is the one that implements dispatchTransaction.
        super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    @Override
    public final boolean dispatchTransaction(int what, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Transaction 1 is the only one: getTile(x, y, zoom)
        if (what == 1) {
            // The ints are read in the same order the proxy writes them, x, y and then zoom.
            int x = parcel.readInt();
            int y = parcel.readInt();
            int zoom = parcel.readInt();
            ParcelHelper.enforceNoDataAvail(parcel);
            Tile tile = getTile(x, y, zoom);
            // The no-exception header goes first because the reader checks it before reading the
            // tile; if getTile throws, nothing is written to the reply here.
            reply.writeNoException();
            ParcelHelper.writeReplyParcelable(reply, tile);
            return true;
        }
        // Any other code is left unhandled: it returns false and nothing is written to the reply.
        return false;
    }
}
