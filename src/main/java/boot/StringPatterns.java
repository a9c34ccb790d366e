/*
 * Builds the set of regexes that match screen recording and sharing prompts, and normalises text
 * for matching against them. The built-in patterns are merged with patterns compiled from a
 * string-array resource, and each built-in one captures the app name in group 1. All built-in
 * patterns are lowercase and unaccented, which fits text that has passed through normalizeText.
 */
package boot;

import androidx.annotation.NonNull;

import app.AppContext;

import resources.StringResources;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class StringPatterns {
    /**
     * Resolved once, when the class is initialised, so AppContext must already have its instance
     * before any member here is first used.
     */
    public static final AppContext context = AppContext.requireInstance();

    public static final List<Pattern> defaultPatterns = Arrays.asList(
            Pattern.compile("while recording or casting, (.*) can capture any sensitive information"),
            Pattern.compile("(.*) will start capturing everything that's displayed on your screen"),
            Pattern.compile("(.*) will have access to all of the information that is visible on your screen"),
            Pattern.compile("start recording or casting with (.*)\\?"),
            Pattern.compile("share your screen with (.*)\\?")
    );

    @NonNull
    public static List<String> getStringList(int id) {
        return Arrays.asList(context.getResources().getStringArray(id));
    }

    @NonNull
    public static HashSet<Pattern> getDefaultPatterns() {
        return buildPatternSet(StringResources.PATTERNS_RES_ID, defaultPatterns);
    }

    public static HashSet<Pattern> buildPatternSet(int resourceId, List<Pattern> defaultPatterns) {
        // Pattern does not override equals, so two patterns with identical regex text are both
        // kept. A malformed resource entry makes Pattern.compile throw PatternSyntaxException out
        // of this method.
        HashSet<Pattern> patterns = new HashSet<>(defaultPatterns);
        for (String s : getStringList(resourceId)) {
            patterns.add(Pattern.compile(s));
        }

        return patterns;
    }

    @NonNull
    public static String normalizeText(@NonNull String text) {
        // toLowerCase uses the default locale and runs before the replacements, so an uppercase
        // accented letter is first lowered and then mapped; for example, Café becomes cafe. Only
        // the listed letters are mapped, and surrounding whitespace is trimmed last.
        return text.toLowerCase()
                .replace('\u0103', 'a')
                .replace('\u00e2', 'a')
                .replace('\u00e3', 'a')
                .replace('\u00e4', 'a')
                .replace('\u00e1', 'a')
                .replace('\u00e0', 'a')
                .replace('\u00e7', 'c')
                .replace('\u00e9', 'e')
                .replace('\u00e8', 'e')
                .replace('\u00ea', 'e')
                .replace('\u00eb', 'e')
                .replace('\u00ee', 'i')
                .replace('\u00ed', 'i')
                .replace('\u00ec', 'i')
                .replace('\u00ef', 'i')
                .replace('\u00f1', 'n')
                .replace('\u00f3', 'o')
                .replace('\u00f2', 'o')
                .replace('\u00f6', 'o')
                .replace('\u0219', 's')
                .replace('\u021b', 't')
                .replace('\u00fc', 'u')
                .replace('\u00fa', 'u')
                .trim();
    }

}
