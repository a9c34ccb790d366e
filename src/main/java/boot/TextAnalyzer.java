/*
 * Counts in a message text what a URL report sends with it instead of the text itself: "ic" the
 * number of enabled keywords of the KeywordStore the text holds (case-insensitive), "dc" the
 * number of digits in it. The session id ties the counts to the scanner's session.
 */
package boot;

import androidx.annotation.NonNull;

import java.util.Locale;

import errors.ErrorReporter;
import keywords.KeywordStore;
import logging.TaggedLogger;
import model.Keyword;

public class TextAnalyzer {
    private final KeywordStore keywords;
    private final String text;
    private int sessionId;

    public TextAnalyzer(@NonNull KeywordStore keywords, @NonNull SettingsHolder settings, @NonNull String text,
                        @NonNull ErrorReporter errorReporter, @NonNull TaggedLogger logger) {
        this.keywords = keywords;
        this.text = text;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getIc() {
        String lower = text.toLowerCase(Locale.ROOT);
        int count = 0;
        for (Keyword keyword : keywords.getKeywords()) {
            if (keyword.isEnabled() && lower.contains(keyword.getWord().toLowerCase(Locale.ROOT))) count++;
        }
        return count;
    }

    public int getDc() {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) count++;
        }
        return count;
    }
}
