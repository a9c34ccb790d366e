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

    /** 1 for a received message (the direction), as the monitors read it. */
    public int getMessageType() {
        return direction;
    }

    @NonNull
    public String getAddress() {
        return number;
    }

    /** Where the message was seen: 0 the SMS provider, 2 a notification (the category). */
    public int getSource() {
        return category;
    }

    public int getBodyLength() {
        return text.length();
    }

    public int getBodyWordCount() {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /** MinHash of the body's words: for each of MINHASH_SEEDS seeded hashes, the least word hash. */
    public static final int MINHASH_SEEDS = 16;

    @NonNull
    public int[] getBodyMinhash() {
        int[] out = new int[MINHASH_SEEDS];
        java.util.Arrays.fill(out, Integer.MAX_VALUE);
        for (String word : text.toLowerCase(java.util.Locale.ROOT).split("\\W+")) {
            if (word.isEmpty()) continue;
            for (int i = 0; i < MINHASH_SEEDS; i++) {
                int h = (word.hashCode() ^ (0x9E3779B9 * (i + 1))) * 0x85EBCA6B;
                h ^= h >>> 13;
                out[i] = Math.min(out[i], h);
            }
        }
        return out;
    }

    public long getBodyMinhashCrc() {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        for (int h : getBodyMinhash()) {
            crc.update(java.nio.ByteBuffer.allocate(4).putInt(h).array());
        }
        return crc.getValue();
    }

    public int getAddressLength() {
        return number.length();
    }

    public boolean hasAlphaAddress() {
        for (int i = 0; i < number.length(); i++) {
            if (Character.isLetter(number.charAt(i))) return true;
        }
        return false;
    }

    @Nullable
    public String getCarrierName() {
        android.telephony.SubscriptionInfo info = subscription();
        return info == null || info.getCarrierName() == null ? null : info.getCarrierName().toString();
    }

    @Nullable
    public String getCarrierId() {
        android.telephony.SubscriptionInfo info = subscription();
        return info == null ? null : String.valueOf(info.getCarrierId());
    }

    @Nullable
    private android.telephony.SubscriptionInfo subscription() {
        if (simSlotIndex == null || app.AppContext.instance == null) return null;
        try {
            android.telephony.SubscriptionManager sm = app.AppContext.instance.getSystemService(android.telephony.SubscriptionManager.class);
            return sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Length of the one-time code in the body (a run of 4 to 8 digits), 0 when there is none. */
    public int getOtpCodeLength() {
        Matcher m = java.util.regex.Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)").matcher(text);
        return m.find() ? m.group().length() : 0;
    }
}
