/*
 * A source of bitmaps of a given size and config that takes bitmaps back with put, and frees what
 * it holds on clearMemory or trimMemory.
 */
package util.pool;

import android.graphics.Bitmap;

public interface BitmapPool {
    void put(Bitmap bitmap);

    Bitmap createBitmap(int width, int height, Bitmap.Config config);

    Bitmap getBitmap(int width, int height, Bitmap.Config config);

    void clearMemory();

    void trimMemory(int level);
}
