/*
 * A lock-screen engine: it receives the lock events (see applock.engine.ExtraKey) in the stage
 * its LockState is in and shows or hides its overlays.
 */
package lockscreen;

import applock.engine.ExtraKey;

public interface LockEngine {
    int type();

    /** An event while the lock screen is visible. */
    void handleEvent(ExtraKey event);

    void handlePreviewEvent(ExtraKey event);

    /** An event while the lock screen is not shown. */
    void handleShowEvent(ExtraKey event);

    void destroy();

    void reset();
}
