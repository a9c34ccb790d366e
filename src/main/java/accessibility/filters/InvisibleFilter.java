package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

/** Filter out if the current node is marked as not visible.
 */
public class InvisibleFilter extends NodeMatcher {
    //X--- Instance Methods ---------------------------------------------------

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        return !info.isVisibleToUser();
    }
}
