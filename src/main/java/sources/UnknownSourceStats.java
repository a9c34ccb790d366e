/*
 * When the system last asked the user to allow installs from unknown sources (recorded by
 * onPrompt), and how long ago that was.
 */
package sources;

import android.os.SystemClock;

public final class UnknownSourceStats {
    private static volatile long lastPromptRealtime = -1;

    private UnknownSourceStats() {
    }

    public static void onPrompt() {
        lastPromptRealtime = SystemClock.elapsedRealtime();
    }

    /** Milliseconds since the last prompt, or null when none was seen. */
    public static Long getTimeSinceLastPrompt() {
        long at = lastPromptRealtime;
        return at < 0 ? null : SystemClock.elapsedRealtime() - at;
    }
}
