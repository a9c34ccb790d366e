package accessibility.filters;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

/** Filter out if the node is not important for accessibility.
 */
public class NotImportantFilter extends NodeMatcher {
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        return !info.isImportantForAccessibility();
    }
}
