/*
 * Declares a single detection call that turns an accessibility event or node from a named package
 * into a result of type T.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public interface EventDetector<T> {

    T detect(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event,
             AccessibilityNodeInfo source, @NonNull CharSequence sourceType, boolean useRawNode);
}
