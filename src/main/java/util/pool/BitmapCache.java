/*
 * Declares a bitmap store looked up by width, height and config or by a bitmap, with a size query
 * and removal of the last entry.
 */
package util.pool;

import android.graphics.Bitmap;

public interface BitmapCache {
    void put(final Bitmap value);

    String getKey(final int width, final int height, final Bitmap.Config config);

    String getKey(final Bitmap value);

    int getSize(final Bitmap value);

    Bitmap get(final int width, final int height, final Bitmap.Config config);

    Bitmap removeLast();
}
