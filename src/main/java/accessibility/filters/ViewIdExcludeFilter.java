/*
 * Matches every node whose view id resource name is not exactly the given id. A node without an id
 * matches, because equals on the non-null stored id returns false.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

/** Filter out a node if it matches the specified view id. */
public class ViewIdExcludeFilter extends NodeMatcher {

    @NonNull
    public final String viewId;

    public ViewIdExcludeFilter(@NonNull String excludedViewId) {
        Objects.requireNonNull(excludedViewId);
        viewId = excludedViewId;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        return !viewId.equals(info.getViewIdResourceName());
    }
}
