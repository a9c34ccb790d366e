/*
 * SocialAppHandler's detector for the app's posts (see the package map there). The app's post layout is not known here, so
 * no post is recognised as an ad: detect gives no event.
 */
package app.counts;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import model.AlertEvent;
import parsing.SocialLabels;

public class InstagramParser extends SocialLabels {
    @Override
    public AlertEvent detect(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event,
                             AccessibilityNodeInfo source, @NonNull CharSequence sourceType, boolean useRawNode) {
        return null;
    }
}
