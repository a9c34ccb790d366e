/*
 * Rejects nodes whose content description starts with any stored prefix, ignoring case. Nodes with
 * no description always match. Prefixes come either from one string passed through
 * FilterUtils.toSet or from a set of strings.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * To match a node to the exclude filter current node contentDescription should not start with
 * non null elements of excludedPrefixes.
 */
public class ContentDescriptionPrefixExcludeFilter extends NodeMatcher {

    @NonNull
    public final Set<String> excludedPrefixes;

    public ContentDescriptionPrefixExcludeFilter(@NonNull String excludedPrefixes) {
        this.excludedPrefixes = FilterUtils.toSet(excludedPrefixes.toLowerCase());
    }

    public ContentDescriptionPrefixExcludeFilter(@NonNull Set<String> excludedPrefixes) {
        this.excludedPrefixes = new HashSet<>();
        // Null prefixes are skipped and the rest are lowercased, so a stored prefix is never
        // compared in its original case.
        for (final String prexix : excludedPrefixes) {
            if (prexix == null)
                continue;
            this.excludedPrefixes.add(prexix.toLowerCase());
        }
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo node) {
        final CharSequence contentDescriptionSeq = node.getContentDescription();
        if (contentDescriptionSeq == null) {
            return true;
        }
        final String contDescription = contentDescriptionSeq.toString().toLowerCase();
        for (final String excludedPrefix : excludedPrefixes) {
            // startsWith on lowercased text: "Back arrow" is rejected by the prefix "back", but
            // "Go back" is not.
            if (excludedPrefix != null && contDescription.startsWith(excludedPrefix)) {
                return false;
            }
        }
        return true;
    }
}
