/*
 * Callback that receives each screen state passed to the monitor's notify method.
 */
package app.screen;

import androidx.annotation.NonNull;

public interface ScreenStateListener {
    void onScreenStateChanged(@NonNull ScreenState state);
}
