/*
 * Resolves an IBinder into a TileOverlayDelegate, returning null for a null binder, the local
 * implementation when one is attached under the descriptor, or otherwise a
 * TileOverlayDelegateProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class TileOverlayDelegateStub extends BinderStub implements TileOverlayDelegate {
    public static TileOverlayDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
        return queryLocalInterface instanceof TileOverlayDelegate ? (TileOverlayDelegate) queryLocalInterface : new TileOverlayDelegateProxy(iBinder);
    }

    protected TileOverlayDelegateStub() {
        super(null);
    }
}
