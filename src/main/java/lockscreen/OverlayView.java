/*
 * A view drawn over other apps, added to and removed from the window manager.
 */
package lockscreen;

import android.content.Context;

public interface OverlayView {
    void show(Context context);

    void hide(Context context);
}
