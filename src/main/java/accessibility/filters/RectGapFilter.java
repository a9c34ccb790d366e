package accessibility.filters;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

/** Filter out if the current rect is with some vertical distance from the previous rect.
 */
public class RectGapFilter extends NodeMatcher {
    //X--- Instance Variables -----------------------------------------------

    public final Rect previousBounds;
    public final int minGap;

    public RectGapFilter(@NonNull AccessibilityNodeInfo info, int min) {
        previousBounds = new Rect();
        minGap = min;
        info.getBoundsInScreen(previousBounds);
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo node) {
        final Rect currentBounds = new Rect();
        node.getBoundsInScreen(currentBounds);
        return Math.abs(currentBounds.top - previousBounds.bottom) > minGap;
    }
}
