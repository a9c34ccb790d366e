/*
 * Lists the polyline operations that cross a Binder boundary, with caps, pattern, joint type,
 * width, colour, points, visibility and identity. Every method may throw RemoteException, so
 * callers must be ready for any single call to fail.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Cap;

import java.util.List;

public interface PolylineDelegate extends IInterface {
    void setStartCap(Cap cap) throws RemoteException;

    boolean equalsRemote(PolylineDelegate polylineDelegate) throws RemoteException;

    void setColor(int color) throws RemoteException;

    void setPoints(List list) throws RemoteException;

    void setGeodesic(boolean z) throws RemoteException;

    void setClickable(boolean z) throws RemoteException;

    /**
     * A raw List; the proxy writes it with writeTypedList, so every element must be Parcelable.
     */
    void setPattern(List list) throws RemoteException;

    String getId() throws RemoteException;

    void setEndCap(Cap cap) throws RemoteException;

    void remove() throws RemoteException;

    void setWidth(float width) throws RemoteException;

    void setJointType(int jointType) throws RemoteException;

    void setVisible(boolean z) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    int getColor() throws RemoteException;
}
