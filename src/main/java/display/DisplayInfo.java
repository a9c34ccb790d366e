/*
 * Reads the screen size from the system display metrics at each call, so a rotation is seen.
 */
package display;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class DisplayInfo {
    public static DisplayInfo instance;

    public static synchronized DisplayInfo getInstance() {
        if (instance == null) {
            instance = new DisplayInfo();
        }
        return instance;
    }

    @NonNull
    public ScreenSize getScreenSize() {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }
}
