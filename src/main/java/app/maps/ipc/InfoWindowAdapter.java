/*
 * Binder contract that, given a marker, returns a wrapped object for its whole info window or only
 * for its contents.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import maps.model.delegate.MarkerDelegate;
import wrapper.IObjectWrapper;

public interface InfoWindowAdapter extends IInterface {
    IObjectWrapper getInfoWindow(MarkerDelegate marker) throws RemoteException;

    IObjectWrapper getInfoContents(MarkerDelegate marker) throws RemoteException;
}
