/*
 * Text helpers of the notification checks: the addresses (web URLs and IP addresses) found in a
 * text, its word count and its CRC32.
 */
package boot;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class NameValidator {
    private NameValidator() {
    }

    /** Every match of either pattern in the text; empty for a null text. */
    @NonNull
    public static Set<String> extractMatches(@NonNull Pattern urlPattern, @NonNull Pattern ipPattern,
                                             @NonNull SettingsHolder settings, CharSequence text) {
        Set<String> matches = new HashSet<>();
        if (text == null) {
            return matches;
        }
        for (Pattern pattern : new Pattern[]{urlPattern, ipPattern}) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                matches.add(m.group());
            }
        }
        return matches;
    }

    public static int countWords(CharSequence text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.toString().trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    public static long crc(CharSequence text) {
        if (text == null) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
