package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * To match a node to the exclude filter current node viewId should not start with the specified
 * value.
 */
public class ViewIdPrefixExcludeFilter extends NodeMatcher {

    @NonNull
    public final String viewIdPrefix;

    public ViewIdPrefixExcludeFilter(@NonNull String prefix) {
        Objects.requireNonNull(prefix);
        viewIdPrefix = prefix;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        final String viewId = info.getViewIdResourceName();
        if (viewId == null) {
            return true;
        }
        return !viewId.startsWith(viewIdPrefix);
    }
}
