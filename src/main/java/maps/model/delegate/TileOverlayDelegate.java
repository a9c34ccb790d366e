/*
 * Declares the tile overlay operations that cross a Binder boundary: fade-in, transparency,
 * z-order, visibility, disk cache size, clearing the tile cache, identity and removal. Every call
 * can throw RemoteException.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

public interface TileOverlayDelegate extends IInterface {
    void setFadeIn(boolean z) throws RemoteException;

    void setTransparency(float transparency) throws RemoteException;

    float getZIndex() throws RemoteException;

    float getTransparency() throws RemoteException;

    int getDiskCacheSize() throws RemoteException;

    void clearTileCache() throws RemoteException;

    boolean isVisible() throws RemoteException;

    boolean getFadeIn() throws RemoteException;

    void setVisible(boolean z) throws RemoteException;

    boolean equalsRemote(TileOverlayDelegate tileOverlayDelegate) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    void remove() throws RemoteException;
}
