/*
 * Declares the polygon operations that cross a Binder boundary: points, holes, stroke and fill
 * styling, visibility, z-order, clicking, identity and removal. Because it extends IInterface and
 * every method declares RemoteException, each call, even a plain setter, can fail when the remote
 * side is unreachable, and callers must handle that.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface PolygonDelegate extends IInterface {
    void setPoints(List points) throws RemoteException;

    void setStrokeWidth(float strokeWidth) throws RemoteException;

    void setFillColor(int fillColor) throws RemoteException;

    boolean equalsRemote(PolygonDelegate polygonDelegate) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    int getFillColor() throws RemoteException;

    String getId() throws RemoteException;

    void remove() throws RemoteException;

    void setStrokeColor(int strokeColor) throws RemoteException;

    /**
     * Takes a raw List, so the element type is not checked at compile time; whatever
     * implementation receives it decides what the elements must be.
     */
    void setHoles(List holes) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    void setGeodesic(boolean geodesic) throws RemoteException;

    void setClickable(boolean clickable) throws RemoteException;
}
