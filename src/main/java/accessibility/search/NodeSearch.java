/*
 * Breadth-first searches of an accessibility node tree. A node is kept when it belongs to the
 * given package and none of the filters matches it (a filter matches the nodes it filters out).
 */
package accessibility.search;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import accessibility.filters.NodeMatcher;

public final class NodeSearch {
    private NodeSearch() {
    }

    /**
     * A root that is missing or holds no package (the window went away) cannot be searched.
     */
    public static boolean isInvalidRoot(@Nullable AccessibilityNodeInfo root) {
        return root == null || root.getPackageName() == null;
    }

    public static boolean accepts(@NonNull AccessibilityNodeInfo node, @NonNull String packageName, @NonNull NodeMatcher... filters) {
        final CharSequence pkg = node.getPackageName();
        if (pkg == null || !packageName.contentEquals(pkg)) {
            return false;
        }
        for (NodeMatcher filter : filters) {
            if (filter.matches(node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All kept nodes of the tree, root included, in breadth-first order.
     */
    @NonNull
    public static List<AccessibilityNodeInfo> findAll(@NonNull AccessibilityNodeInfo root, @NonNull String packageName, @NonNull NodeMatcher... filters) {
        final List<AccessibilityNodeInfo> result = new ArrayList<>();
        search(root, true, true, packageName, filters, result, false);
        return result;
    }

    /**
     * The first kept node in breadth-first order, or null.
     */
    @Nullable
    public static AccessibilityNodeInfo findFirst(@NonNull AccessibilityNodeInfo root, @NonNull String packageName, @NonNull NodeMatcher... filters) {
        final List<AccessibilityNodeInfo> result = new ArrayList<>();
        search(root, true, true, packageName, filters, result, true);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Kept nodes below node, node itself left out: all descendants when recursive, only the direct
     * children otherwise.
     */
    @NonNull
    public static List<AccessibilityNodeInfo> findDescendants(boolean recursive, @NonNull AccessibilityNodeInfo node, @NonNull String packageName, @NonNull NodeMatcher... filters) {
        final List<AccessibilityNodeInfo> result = new ArrayList<>();
        search(node, false, recursive, packageName, filters, result, false);
        return result;
    }

    private static void search(@NonNull AccessibilityNodeInfo start, boolean includeStart, boolean recursive, @NonNull String packageName,
                               @NonNull NodeMatcher[] filters, @NonNull List<AccessibilityNodeInfo> result, boolean firstOnly) {
        final LinkedList<AccessibilityNodeInfo> queue = new LinkedList<>();
        if (includeStart) {
            queue.add(start);
        } else {
            for (int i = 0; i < start.getChildCount(); i++) {
                queue.add(start.getChild(i));
            }
        }
        while (!queue.isEmpty()) {
            final AccessibilityNodeInfo node = queue.poll();
            if (node == null) {
                continue;
            }
            if (accepts(node, packageName, filters)) {
                result.add(node);
                if (firstOnly) {
                    return;
                }
            }
            if (recursive || node == start) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    queue.add(node.getChild(i));
                }
            }
        }
    }
}
