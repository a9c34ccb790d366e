/*
 * Summaries of names and texts that keep the text itself out of what is stored or sent: a SHA-256
 * hex hash, a CRC-32 and a word count. A null text counts as empty. extractDomain gives the root
 * domain (last two labels of the host, or the whole address for an IP) of the first URL the pattern
 * finds in a text; extractMatches every address (web URL or IP address) found in it.
 */
package boot;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class NameValidator {
    private NameValidator() {
    }

    @NonNull
    public static String hash(@NonNull String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public static long crc(@Nullable CharSequence text) {
        if (text == null) return 0;
        CRC32 crc = new CRC32();
        crc.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /** Runs of non-whitespace characters; "  a b\tc " has 3. */
    public static int countWords(@Nullable CharSequence text) {
        if (text == null) return 0;
        String trimmed = text.toString().trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /** Every match of either pattern in the text; empty for a null text. */
    @NonNull
    public static Set<String> extractMatches(@NonNull Pattern urlPattern, @NonNull Pattern ipPattern,
                                             @NonNull SettingsHolder settings, @Nullable CharSequence text) {
        Set<String> matches = new HashSet<>();
        if (text == null) return matches;
        for (Pattern pattern : new Pattern[]{urlPattern, ipPattern}) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                matches.add(m.group());
            }
        }
        return matches;
    }

    @Nullable
    public static String extractDomain(@NonNull Pattern pattern, @Nullable String text) {
        if (text == null) return null;
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;
        String found = matcher.group();
        String host = Uri.parse(found.contains("://") ? found : "http://" + found).getHost();
        if (host == null) return null;
        host = host.toLowerCase(Locale.ROOT);
        if (host.matches("[0-9.]+")) return host;
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        String[] labels = host.split("\\.");
        if (labels.length <= 2) return host;
        return labels[labels.length - 2] + "." + labels[labels.length - 1];
    }
}
