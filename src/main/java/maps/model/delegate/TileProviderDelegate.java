/*
 * Single remote call that returns the Tile for a given x, y and zoom.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface TileProviderDelegate extends IInterface {
    Tile getTile(int x, int y, int zoom) throws RemoteException;
}
