/*
 * Rejects nodes whose content description contains any stored excluded string as a substring,
 * ignoring case. Nodes with no description always match. The set comes either from one string
 * passed through FilterUtils.toSet or from a set of strings.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * To match a node to the exclude filter current node contentDescription should not contain
 * non null elements of excludedDescriptions.
 */
public class ContentDescriptionExcludeFilter extends NodeMatcher {

    @NonNull
    public final Set<String> excludedDescriptions;

    public ContentDescriptionExcludeFilter(@NonNull String excludedDescription) {
        // The single description is lowercased before it reaches FilterUtils.toSet, so stored
        // entries compare against lowercased text.
        excludedDescriptions = FilterUtils.toSet(excludedDescription.toLowerCase());
    }

    public ContentDescriptionExcludeFilter(@NonNull Set<String> viewIds) {
        excludedDescriptions = new HashSet<>();
        for (final String viewid : viewIds) {
            // Null entries are skipped, so this constructor stores only lowercased, non-null
            // strings.
            if (viewid == null)
                continue;
            excludedDescriptions.add(viewid.toLowerCase());
        }
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo node) {
        final CharSequence contentDescriptionSeq = node.getContentDescription();
        if (contentDescriptionSeq == null) {
            return true;
        }
        // Both sides are lowercased, so matching ignores case: a description "Close Button" is
        // rejected by the entry "button".
        final String contDescription = contentDescriptionSeq.toString().toLowerCase();
        for (final String excludedDescription : excludedDescriptions) {
            if (excludedDescription != null && contDescription.contains(excludedDescription)) {
                return false;
            }
        }
        return true;
    }
}
