/*
 * A notification of another app that carries URLs, with its texts, id and flags.
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;

import app.notification.NotificationInfo;

public class LambadaNotificationAlert extends LambadaZenlaVex {
    public final int notificationId;
    @Nullable
    public final String title;
    @Nullable
    public final String text;
    @Nullable
    public final String bigText;
    @Nullable
    public final String subText;
    public final int flags;

    public LambadaNotificationAlert(@NonNull NotificationInfo notification) {
        super(TYPE_NOTIFICATION, notification.getPackageName(), notification.getTimestamp());
        this.notificationId = notification.getNotificationId();
        this.title = notification.getTitle();
        this.text = notification.getText();
        this.bigText = notification.getBigText();
        this.subText = notification.getSubText();
        this.flags = notification.getFlags();
        for (String url : notification.getUrls()) {
            urls.add(new LambadaNotificationUrl(url, notification.getPackageName(), notification.getTimestamp()));
        }
    }

    public int getNotificationId() {
        return notificationId;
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
    public String getBigText() {
        return bigText;
    }

    @Nullable
    public String getSubText() {
        return subText;
    }

    public int getFlags() {
        return flags;
    }
}
