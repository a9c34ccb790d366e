/*
 * One SMS as the scam alert sensors see it: received or sent (direction), from the SMS provider or
 * from an SMS app's notification (type: 1 = SMS, 2 = notification), the app that holds it, the
 * other party's number and country, the recipients, the text and the URLs in it, the SIM slot and
 * whether it came over RCS. category 0 is a plain SMS, 2 an SMS seen through a notification.
 */
package sms;

import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

public class SmsMessage {
    public final UUID uuid = UUID.randomUUID();
    public final int type;
    public final int category;
    public final int direction;
    @Nullable
    public final String packageName;
    @NonNull
    public final String number;
    @Nullable
    public final String countryCode;
    @NonNull
    public final Set<String> recipients;
    @NonNull
    public final String text;
    @NonNull
    public final Set<String> urls;
    @Nullable
    public final Integer simSlotIndex;
    public final boolean rcs;
    public final long timestamp;

    public SmsMessage(int type, int category, int direction, @Nullable String packageName, @NonNull String number,
                      @Nullable String countryCode, @NonNull Set<String> recipients, @NonNull String text,
                      @Nullable Integer simSlotIndex, boolean rcs, long timestamp) {
        this.type = type;
        this.category = category;
        this.direction = direction;
        this.packageName = packageName;
        this.number = number;
        this.countryCode = countryCode;
        this.recipients = recipients;
        this.text = text;
        this.urls = findUrls(text);
        this.simSlotIndex = simSlotIndex;
        this.rcs = rcs;
        this.timestamp = timestamp;
    }

    @NonNull
    public static Set<String> findUrls(@NonNull String text) {
        Set<String> found = new LinkedHashSet<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public int getCategory() {
        return category;
    }

    public int getDirection() {
        return direction;
    }

    @Nullable
    public String getPackageName() {
        return packageName;
    }

    /** The sender of a received message. */
    @NonNull
    public String getSender() {
        return number;
    }

    @NonNull
    public String getNumber() {
        return number;
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    @NonNull
    public Set<String> getRecipients() {
        return recipients;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public Set<String> getUrls() {
        return urls;
    }

    public int getUrlCount() {
        return urls.size();
    }

    @Nullable
    public Integer getSimSlotIndex() {
        return simSlotIndex;
    }

    public boolean isRcs() {
        return rcs;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
