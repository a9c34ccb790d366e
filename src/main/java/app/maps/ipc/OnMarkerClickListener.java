package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import maps.model.delegate.MarkerDelegate;

/**
 * Binder callback for a marker click; the returned boolean is sent back to the caller.
 */
public interface OnMarkerClickListener extends IInterface {
    boolean onMarkerClick(MarkerDelegate marker) throws RemoteException;
}
