package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import maps.model.delegate.MarkerDelegate;

/**
 * Binder callbacks for the three stages of dragging a marker: start, each movement, and end, each
 * given the marker being dragged.
 */
public interface OnMarkerDragListener extends IInterface {
    void onMarkerDragStart(MarkerDelegate marker) throws RemoteException;

    void onMarkerDrag(MarkerDelegate marker) throws RemoteException;

    void onMarkerDragEnd(MarkerDelegate marker) throws RemoteException;
}
