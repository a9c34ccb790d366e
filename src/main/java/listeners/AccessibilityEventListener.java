/*
 * Receiver of the accessibility events that ReportSender passes on from BdAccessibilityService:
 * every window event of a package, and each change of the foreground package.
 */
package listeners;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public interface AccessibilityEventListener {

    void onWindowEvent(@NonNull AccessibilityService service, @NonNull String packageName, @NonNull String className,
                       @NonNull AccessibilityEvent event, AccessibilityNodeInfo source, boolean windowChanged);

    void onPackageChanged(@NonNull String packageName);
}
