/*
 * Every request allocates a new bitmap with the given size and config, so getBitmap and
 * createBitmap return the same kind of result.
 */
package util.pool;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * A {@link BitmapPool} that keeps no {@link Bitmap}s: it creates a new one on every request
 * and recycles the ones put back right away.
 */
public class DefaultBitmapPool implements BitmapPool {

    @Override
    public void put(Bitmap bitmap) {
        // The bitmap is recycled at once, so the caller must not touch it after putting it back.
        bitmap.recycle();
    }

    @Override
    @NonNull
    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    @NonNull
    public Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    /**
     * Nothing is held, so there is nothing to free here.
     */
    @Override
    public void clearMemory() {
        // Do nothing.
    }

    @Override
    public void trimMemory(int level) {
        // Do nothing.
    }
}
