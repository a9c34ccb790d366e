/*
 * A snapshot of one status bar notification as the detection code reads it: who posted it, its
 * id, when, its flags, category, channel and action buttons, its texts (title, text, sub text,
 * big text, ticker) and the web addresses found in those texts. slot tells a posted notification
 * (1) from a removed one (0). Two snapshots are equal, and hash alike, when package, id, slot,
 * title and text are; the time is left out, so a re-post of the same content is recognised.
 */
package app.notification;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

public class NotificationInfo {
    @NonNull
    public final UUID uuid = UUID.randomUUID();
    @NonNull
    public final String packageName;
    public final int notificationId;
    public final int slot;
    public final long timestamp;
    public final int flags;
    public final boolean ongoing;
    @Nullable
    public final String category;
    @Nullable
    public final String channelId;
    @Nullable
    public final Notification.Action[] actions;
    @Nullable
    public final String title, text, subText, bigText, tickerText;
    @NonNull
    public final Set<String> urls;

    public NotificationInfo(@NonNull String packageName, int notificationId, int slot, long timestamp, int flags,
                            boolean ongoing, @Nullable String category, @Nullable String channelId,
                            @Nullable Notification.Action[] actions, @Nullable String title, @Nullable String text,
                            @Nullable String subText, @Nullable String bigText, @Nullable String tickerText) {
        this.packageName = packageName;
        this.notificationId = notificationId;
        this.slot = slot;
        this.timestamp = timestamp;
        this.flags = flags;
        this.ongoing = ongoing;
        this.category = category;
        this.channelId = channelId;
        this.actions = actions;
        this.title = title;
        this.text = text;
        this.subText = subText;
        this.bigText = bigText;
        this.tickerText = tickerText;
        Set<String> found = new LinkedHashSet<>();
        for (String s : new String[]{title, text, subText, bigText, tickerText}) {
            if (s == null) continue;
            Matcher m = Patterns.WEB_URL.matcher(s);
            while (m.find()) {
                found.add(m.group());
            }
        }
        this.urls = Collections.unmodifiableSet(found);
    }

    /**
     * Null when the system hands no notification.
     */
    @Nullable
    public static NotificationInfo fromStatusBarNotification(@Nullable StatusBarNotification sbn, int slot) {
        if (sbn == null || sbn.getNotification() == null) {
            return null;
        }
        Notification n = sbn.getNotification();
        Bundle extras = n.extras != null ? n.extras : new Bundle();
        return new NotificationInfo(
                sbn.getPackageName(),
                sbn.getId(),
                slot,
                sbn.getPostTime(),
                n.flags,
                sbn.isOngoing(),
                n.category,
                n.getChannelId(),
                n.actions,
                string(extras.getCharSequence(Notification.EXTRA_TITLE)),
                string(extras.getCharSequence(Notification.EXTRA_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)),
                string(n.tickerText));
    }

    @Nullable
    public static String string(@Nullable CharSequence s) {
        return s != null ? s.toString() : null;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getSlot() {
        return slot;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    @Nullable
    public String getCategory() {
        return category;
    }

    @Nullable
    public String getChannelId() {
        return channelId;
    }

    @Nullable
    public Notification.Action[] getActions() {
        return actions;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getSubText() {
        return subText;
    }

    @Nullable
    public String getBigText() {
        return bigText;
    }

    @Nullable
    public String getTickerText() {
        return tickerText;
    }

    @NonNull
    public Set<String> getUrls() {
        return urls;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationInfo)) return false;
        NotificationInfo other = (NotificationInfo) o;
        return packageName.equals(other.packageName) && notificationId == other.notificationId
                && slot == other.slot && Objects.equals(title, other.title) && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, notificationId, slot, title, text);
    }
}
