/*
 * Converts drawables to bitmaps and to PNG bytes in a direct ByteBuffer, and decides whether a
 * package is trusted by combining AppSettings checks with CleanState. drawableToPngBuffer relies
 * on drawableToBitmap returning a BitmapDrawable's own bitmap, which is why it recycles only other
 * bitmaps.
 */
package app.lambada.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.AppContext;
import boot.AppSettings;
import com.lantavia.lambada.cs.CleanState;
import logging.TaggedLogger;
import reporting.ErrorReporter2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Icon and package helpers.
 */
public class IconUtils {
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String TAG = logger.getTag(IconUtils.class);

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size reports a non-positive value, and each such side
        // falls back to 64, e.g. -1 by -1 becomes 64 x 64.
        if (width <= 0) {
            width = 64;
        }
        if (height <= 0) {
            height = 64;
        }
        // Caps the pixel count at 16,777,216, which is 4096 x 4096, or 64 MiB at four bytes per
        // ARGB_8888 pixel. Larger icons are reported and give null.
        if (width * height > 16777216) {
            ErrorReporter2.getInstance().report(new Exception(String.format(Locale.UK, "Icon too large %d x %d", height, width)));
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned without copying, so callers must not recycle
            // it. A null or recycled bitmap falls through to drawing a new one.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Converts given drawable to a PNG direct buffer
     *
     * @param d the drawable
     * @return the buffer, or null if the drawable could not be converted
     */
    public static ByteBuffer drawableToPngBuffer(@NonNull Drawable d) {
        var bitmap = drawableToBitmap(d);
        if (bitmap == null) {
            logger.error(TAG, "Could not convert drawable to bitmap");
            return null;
        }

        var stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        if (!(d instanceof BitmapDrawable) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Sized to the exact PNG length, so the put calls below always fit.
        var buffer = ByteBuffer.allocateDirect(stream.size());
        try {
            stream.writeTo(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    buffer.put((byte) b);
                }

                @Override
                public void write(@NonNull byte[] b, int off, int len) throws IOException {
                    buffer.put(b, off, len);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ((Buffer) buffer).flip();

        // The flip above set the limit to the bytes written and the position to 0, so readers see
        // the whole PNG.
        return buffer;
    }

    /**
     * Acquires Lambada version.
     * <p>
     * version = "1.12.2"
     *
     * @return String value for version
     */
    @SuppressWarnings("WeakerAccess")
    public static String getVersion() {
        // A hard-coded copy of LambadaVersion's string; the two must be changed together.
        return "1.12.2";
    }

    /**
     * Tells whether package is trusted.
     *
     * @param packageName
     * @return true if trusted
     */
    public static boolean isTrustedPackage(String packageName) {
        AppSettings p = AppSettings.getInstance();
        // The checks short-circuit in order: allow list, then exemption, then CleanState, which is
        // asked only when both AppSettings checks fail.
        return p.isAllowed(packageName) || p.isExempt(packageName) || isCleanStatePackage(packageName);
    }

    /**
     * Tells whether CleanState considers this package a trusted package.
     *
     * @param packageName package name
     * @return true if CleanState trusts it
     */
    public static boolean isCleanStatePackage(String packageName) {
        return CleanState.getInstance(AppContext.requireInstance()).isClean(packageName);
    }
}
