/*
 * Matches a node when its description presence differs from expectPresent. A description counts as
 * present only if it is non-blank, so whitespace alone counts as absent.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class ContentDescriptionPresenceFilter extends NodeMatcher {
    public final boolean expectPresent;

    public ContentDescriptionPresenceFilter(boolean present) { expectPresent = present; }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo node) {
        final CharSequence contentDescription = node.getContentDescription();
        final boolean isPresent = contentDescription != null
                && !contentDescription.toString().trim().isEmpty();
        // Example: with expectPresent true, a node whose description is "  " gives isPresent
        // false, and true != false matches it.
        return expectPresent != isPresent;
    }
}
