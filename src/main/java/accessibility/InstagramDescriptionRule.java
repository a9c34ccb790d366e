/*
 * Alert rule bound to a fixed app package. It finishes when a view-click event carries a content
 * description equal to getButton().
 */
package accessibility;

import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import model.AlertEvent;
import model.AlertMeta;
import model.Keyword;

public class InstagramDescriptionRule extends AlertEvent {

    public InstagramDescriptionRule(@NonNull final Keyword keyword, final String text, final String description, final AlertMeta alertMeta) {
        super("com.instagram.android", null, keyword, text, null, description, alertMeta);
    }

    private boolean matchesDescription(@NonNull final AccessibilityEvent nEvent) {
        if (nEvent.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
            return false;
        }

        final CharSequence contentDescription = nEvent.getContentDescription();
        if (contentDescription == null) {
            return false;
        }

        // The comparison is exact and case-sensitive on the description's string form.
        return contentDescription.toString().equals(getButton());
    }

    @Override
    public void onAccessibilityEvent(@NonNull final AccessibilityEvent nEvent) {
        // Every event, matching or not, passes its result to setFinished, so any non-click event
        // reports false.
        setFinished(matchesDescription(nEvent));
    }

}
