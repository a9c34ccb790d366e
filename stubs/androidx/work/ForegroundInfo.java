// Stand-in for androidx.work's ForegroundInfo (AAR, not on the class path): a notification id and notification.
package androidx.work;

import android.app.Notification;

public final class ForegroundInfo {
    private final int notificationId;
    private final Notification notification;

    public ForegroundInfo(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }
}
