/*
 * Matches nodes whose screen bounds have zero or negative width or height, such as a rect whose
 * left and right are both 10.
 */
package accessibility.filters;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class EmptyBoundsFilter extends NodeMatcher {
    //X--- Instance Methods ---------------------------------------------------

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        final Rect bounds = new Rect();
        info.getBoundsInScreen(bounds);
        return bounds.right - bounds.left <= 0 || bounds.bottom - bounds.top <= 0;
    }
}
