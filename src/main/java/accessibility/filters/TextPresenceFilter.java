/*
 * With expectNoText true, only nodes whose text is null match. Otherwise any non-null text
 * matches, even an empty one.
 */
package accessibility.filters;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class TextPresenceFilter extends NodeMatcher {

    public final boolean expectNoText;

    public TextPresenceFilter(boolean noText) { expectNoText = noText; }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo node) {
        final CharSequence text = node.getText();
        if (expectNoText) {
            return text == null;
        } else {
            return text != null;
        }
    }
}
