/*
 * Whether the detection's features are switched on for this process (set once the detection is
 * initialised).
 */
package flags;

public final class FeatureFlags {
    private static volatile boolean enabled = false;

    private FeatureFlags() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** The Google Play scan (Play Protect alerts) is one of the detection's features. */
    public static boolean isGooglePlayScanEnabled() {
        return enabled;
    }
}
