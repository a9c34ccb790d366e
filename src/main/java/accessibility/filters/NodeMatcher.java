/*
 * One test in a node search. A filter says which nodes it filters out: matches returns true for a
 * node the search must leave out, and NodeSearch keeps only the nodes that no filter matches.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public abstract class NodeMatcher {
    public abstract boolean matches(@NonNull AccessibilityNodeInfo info);
}
