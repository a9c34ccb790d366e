/*
 * Turns a raw IBinder into a PolylineDelegate: null stays null, a binder whose local interface is
 * already a PolylineDelegate is cast and used directly, and any other binder is wrapped in a
 * PolylineDelegateProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub extends BinderStub implements PolylineDelegate {
    public static PolylineDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        return queryLocalInterface instanceof PolylineDelegate ? (PolylineDelegate) queryLocalInterface : new PolylineDelegateProxy(iBinder);
    }

    protected PolylineDelegateStub() {
        super(null);
    }

}
