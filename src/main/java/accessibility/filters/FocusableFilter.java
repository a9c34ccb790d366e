/*
 * Matches a node only when its focusable flag differs from expectFocusable, so
 * FocusableFilter(true) accepts non-focusable nodes.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class FocusableFilter extends NodeMatcher {
    public final boolean expectFocusable;

    public FocusableFilter(boolean focusable) { expectFocusable = focusable; }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo node) {
        return node.isFocusable() == !expectFocusable;
    }
}
