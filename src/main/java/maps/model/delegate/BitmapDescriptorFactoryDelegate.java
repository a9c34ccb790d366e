/*
 * Declares the remote factory calls that each produce an IObjectWrapper handle for a marker or
 * image, built from a hue, an asset path, a Bitmap, a PinConfig or the default marker.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.PinConfig;

import wrapper.IObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {
    IObjectWrapper fromHue(float hue) throws RemoteException;

    IObjectWrapper fromAssetPath(String str) throws RemoteException;

    IObjectWrapper defaultMarker() throws RemoteException;

    IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException;

    IObjectWrapper fromPinConfig(PinConfig pinConfig) throws RemoteException;
}
