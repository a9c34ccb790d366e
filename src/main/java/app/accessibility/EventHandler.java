/*
 * Contract for one accessibility event consumer. AccessibilityMonitor calls isEnabled and
 * isPackageAllowed before handleEvent, and a true result stops it from offering the event to later
 * handlers; reset is called when monitoring is reset.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public interface EventHandler {

    boolean handleEvent(@NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo source,
                        boolean isWindowState, @NonNull String packageName, @NonNull CharSequence sourceType,
                        boolean useRawNode, boolean forceProcess);

    void reset();
    boolean isPackageAllowed(@NonNull String packageName);
    boolean isEnabled();
}
