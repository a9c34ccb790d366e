/*
 * Converts an IBinder into a BitmapDescriptorFactoryDelegate, returning null for null, the object
 * itself when queryLocalInterface finds a matching local implementation, and otherwise a new
 * BitmapDescriptorFactoryDelegateProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryDelegateStub extends BinderStub implements BitmapDescriptorFactoryDelegate {

    public static BitmapDescriptorFactoryDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface finds a local object only when the binder lives in this process and
        // was attached under exactly this descriptor.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        return queryLocalInterface instanceof BitmapDescriptorFactoryDelegate ? (BitmapDescriptorFactoryDelegate) queryLocalInterface : new BitmapDescriptorFactoryDelegateProxy(iBinder);
    }

    protected BitmapDescriptorFactoryDelegateStub() {
        super(null);
    }

}
