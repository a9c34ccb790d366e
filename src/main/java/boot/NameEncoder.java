/*
 * Encodes a name (an app label) so that it is not sent or kept as text but near-identical names
 * stay near: a 64-bit SimHash of the name's character trigrams, as 16 hexadecimal digits, whose
 * bit distance SetDiff measures. A non-zero mask asks for the encoding; with mask 0 the name is
 * returned as it is. Lower-cased and with its whitespace dropped first.
 */
package boot;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import errors.ErrorReporter;
import logging.TaggedLogger;
import runtime.RuntimeInfo;

public class NameEncoder {
    private final String name;
    private int mask;

    public NameEncoder(@NonNull RuntimeInfo runtime, @NonNull SettingsHolder settings, @NonNull String name,
                       @NonNull ErrorReporter errorReporter, @NonNull TaggedLogger logger) {
        this.name = name;
    }

    @NonNull
    public NameEncoder setMask(int mask) {
        this.mask = mask;
        return this;
    }

    @NonNull
    public String encode() {
        if (mask == 0) {
            return name;
        }
        String text = name.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        int[] weights = new int[64];
        for (int i = 0; i + 3 <= Math.max(text.length(), 3); i++) {
            String gram = text.substring(i, Math.min(i + 3, text.length()));
            long h = fnv(gram);
            for (int bit = 0; bit < 64; bit++) {
                weights[bit] += ((h >>> bit) & 1) != 0 ? 1 : -1;
            }
        }
        long out = 0;
        for (int bit = 0; bit < 64; bit++) {
            if (weights[bit] > 0) out |= 1L << bit;
        }
        return String.format(Locale.ROOT, "%016x", out);
    }

    private static long fnv(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return h;
    }
}
