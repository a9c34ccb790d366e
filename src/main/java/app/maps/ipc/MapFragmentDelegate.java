/*
 * Declares the remote calls of a map fragment binder interface. Two calls build a map or a Street
 * View panorama from a WrappedObject plus options. onCreateView, onCreateWithMode and onInflate
 * each take a WrappedObject, the last two with an int. The other calls set a string tag and fetch
 * a version and two factory delegates. Each call may throw RemoteException when the binder
 * transaction fails.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

import maps.model.delegate.BitmapDescriptorFactoryDelegate;
import wrapper.WrappedObject;

public interface MapFragmentDelegate extends IInterface {
    AutofillCompat createStreetViewPanorama(WrappedObject wrappedObject, StreetViewPanoramaOptions streetViewPanoramaOptions) throws RemoteException;

    MapViewDelegate createMap(WrappedObject wrappedObject, GoogleMapOptions googleMapOptions) throws RemoteException;

    BitmapDescriptorFactoryDelegate getFragmentLifecycle() throws RemoteException;

    CameraUpdateFactoryDelegate getMapDelegate() throws RemoteException;

    int getVersion() throws RemoteException;

    void onCreateView(WrappedObject wrappedObject) throws RemoteException;

    void onCreateWithMode(WrappedObject wrappedObject, int i) throws RemoteException;

    void onInflate(WrappedObject wrappedObject, int i) throws RemoteException;

    void setTag(WrappedObject wrappedObject, String tag) throws RemoteException;
}
