/*
 * A chat alert raised from an accessibility view of a chat app: eventType says what was seen
 * (CHAT_MSG_RECEIVED, CHAT_MSG_SENT, CHAT_MSG_UNKNOWN, or CHAT_APP_FG when a chat app came to the
 * foreground).
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;

import app.accessibility2.MessageNode;
import app.accessibility2.PackageKey;

public class LambadaBelbeDexAlert extends LambadaZenlaVex {
    public static final String EVENT_CHAT_MSG_UNKNOWN = "CHAT_MSG_UNKNOWN";
    public static final String EVENT_CHAT_MSG_RECEIVED = "CHAT_MSG_RECEIVED";
    public static final String EVENT_CHAT_MSG_SENT = "CHAT_MSG_SENT";
    public static final String EVENT_CHAT_APP_FG = "CHAT_APP_FG";

    @NonNull
    public final String eventType;

    public LambadaBelbeDexAlert(@Nullable String packageName, long timestamp, @NonNull String eventType) {
        super(TYPE_CHAT, packageName, timestamp);
        this.eventType = eventType;
    }

    /** A chat message seen in a chat app's window, with the URLs in its text. */
    public LambadaBelbeDexAlert(@NonNull MessageNode chatRoom) {
        this(chatRoom.getPackageName(), chatRoom.getTimestamp(), eventTypeOf(chatRoom.getDirection()));
        for (String url : chatRoom.getUrls()) {
            urls.add(new LambadaSocialMessageUrl(url, chatRoom.getPackageName(), chatRoom.getTimestamp()));
        }
    }

    /** A supported chat app came to the foreground. */
    public LambadaBelbeDexAlert(@NonNull PackageKey chatApp) {
        this(chatApp.getPackageName(), System.currentTimeMillis(), EVENT_CHAT_APP_FG);
    }

    @NonNull
    public static String eventTypeOf(int direction) {
        switch (direction) {
            case MessageNode.DIRECTION_RECEIVED:
                return EVENT_CHAT_MSG_RECEIVED;
            case MessageNode.DIRECTION_SENT:
                return EVENT_CHAT_MSG_SENT;
            default:
                return EVENT_CHAT_MSG_UNKNOWN;
        }
    }

    @NonNull
    public String getEventType() {
        return eventType;
    }
}
