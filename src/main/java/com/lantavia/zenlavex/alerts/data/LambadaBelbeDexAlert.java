/*
 * A chat alert raised from an accessibility view of a chat app: eventType says what was seen
 * (CHAT_MSG_RECEIVED, CHAT_MSG_SENT, CHAT_MSG_UNKNOWN, or CHAT_APP_FG when a chat app came to the
 * foreground).
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LambadaBelbeDexAlert extends LambadaZenlaVex {
    @NonNull
    public final String eventType;

    public LambadaBelbeDexAlert(@Nullable String packageName, long timestamp, @NonNull String eventType) {
        super(TYPE_CHAT, packageName, timestamp);
        this.eventType = eventType;
    }

    @NonNull
    public String getEventType() {
        return eventType;
    }
}
