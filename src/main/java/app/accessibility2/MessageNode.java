/*
 * One chat message as read from an accessibility node: the app it came from, its text, the web
 * addresses found in the text and whether it was sent or received. The direction comes from where
 * the bubble sits on screen: a bubble with more room on its left than on its right is one the user
 * sent. Two nodes are equal, and hash alike, when package, text and direction are, so a node cache
 * recognises the same message when the window is read again.
 */
package app.accessibility2;

import android.graphics.Rect;
import android.util.Patterns;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import app.AppContext;
import cyvaro.ZenlaVexConfig;

public class MessageNode {
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_RECEIVED = 1;
    public static final int DIRECTION_SENT = 2;

    @NonNull
    public final UUID uuid = UUID.randomUUID();
    @NonNull
    public final String packageName;
    @Nullable
    public final String text;
    /**
     * Mutable: the message checker drops duplicate and trusted links from it before reporting.
     */
    @NonNull
    public final Set<String> urls;
    public final int direction;
    public final long timestamp = System.currentTimeMillis();

    public MessageNode(@NonNull AppContext context, @NonNull AccessibilityNodeInfo nodeInfo, @NonNull ZenlaVexConfig nodeSettings) {
        final CharSequence pkg = nodeInfo.getPackageName();
        this.packageName = pkg != null ? pkg.toString() : "";
        CharSequence content = nodeInfo.getText();
        if (content == null) {
            content = nodeInfo.getContentDescription();
        }
        this.text = content != null ? content.toString() : null;
        this.urls = new LinkedHashSet<>();
        if (this.text != null) {
            final Matcher m = Patterns.WEB_URL.matcher(this.text);
            while (m.find()) {
                this.urls.add(m.group());
            }
        }
        this.direction = directionOf(context, nodeInfo);
    }

    public static int directionOf(@NonNull AppContext context, @NonNull AccessibilityNodeInfo nodeInfo) {
        final Rect bounds = new Rect();
        nodeInfo.getBoundsInScreen(bounds);
        if (bounds.width() <= 0) {
            return DIRECTION_UNKNOWN;
        }
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int leftGap = bounds.left;
        final int rightGap = screenWidth - bounds.right;
        if (leftGap == rightGap) {
            return DIRECTION_UNKNOWN;
        }
        return leftGap > rightGap ? DIRECTION_SENT : DIRECTION_RECEIVED;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @NonNull
    public Set<String> getUrls() {
        return urls;
    }

    public int getDirection() {
        return direction;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageNode)) return false;
        final MessageNode other = (MessageNode) o;
        return direction == other.direction && packageName.equals(other.packageName) && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, text, direction);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + packageName + ", dir=" + direction + ", urls=" + urls + "}";
    }
}
