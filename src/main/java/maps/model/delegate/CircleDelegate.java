/*
 * Declares the circle operations that cross a Binder boundary: centre, radius, fill and stroke
 * styling, z-order, visibility, clicking, identity and removal. Every call declares
 * RemoteException, so callers must handle a failure on any single property change.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface CircleDelegate extends IInterface {
    void setRadius(double radius) throws RemoteException;

    boolean equalsRemote(CircleDelegate circleDelegate) throws RemoteException;

    void setVisible(boolean z) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    void setFillColor(int fillColor) throws RemoteException;

    int getFillColor() throws RemoteException;

    String getId() throws RemoteException;

    void setCenter(LatLng latLng) throws RemoteException;

    void remove() throws RemoteException;

    void setStrokeColor(int strokeColor) throws RemoteException;

    void setStrokeWidth(float strokeWidth) throws RemoteException;

    void setClickable(boolean z) throws RemoteException;
}
