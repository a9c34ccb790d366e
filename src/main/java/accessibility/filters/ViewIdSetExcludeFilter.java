/*
 * Matches nodes whose view id resource name is absent from the supplied set.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.Set;

/** @brief Filter out view by view id taken as a set.
 */
public class ViewIdSetExcludeFilter extends NodeMatcher {

    public Set<String> excludedViewIds;

    public ViewIdSetExcludeFilter(@NonNull Set<String> _excludedViewIds) {
        Objects.requireNonNull(_excludedViewIds);
        // The set is stored as passed, not copied, so later changes to the caller's set or to this
        // public field change which nodes match.
        excludedViewIds = _excludedViewIds;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        return !excludedViewIds.contains(info.getViewIdResourceName());
    }
}
