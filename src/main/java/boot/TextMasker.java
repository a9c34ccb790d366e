/*
 * Marks sensitive tokens in text and later masks or removes those marks. replaceToken wraps each
 * occurrence of a token in a two-char opening delimiter, one lowercase kind letter repeated per
 * visible character, and a two-char closing delimiter. findMarkedTokens finds markers with
 * MARKER_PATTERN and keeps those isValidMarked accepts; replaceAllMarked swaps each for a mask
 * chosen by its kind, and removeMarked deletes them. Problems are sent to the ErrorReporter
 * instead of being thrown.
 */
package boot;

import errors.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextMasker {
    /**
     * Only one or more lowercase ASCII letters may sit between the delimiters, so a marker with an
     * empty body or another kind character is never found.
     */
    public static final Pattern MARKER_PATTERN = Pattern
            .compile("\\uD83C\\uDD71([a-z]+)\\uD83C\\uDD73");

    public final ErrorReporter errorReporter;

    public TextMasker(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    public boolean isValidMarked(String marked) {
        if(marked == null) {
            errorReporter.report(new NullPointerException("!m"));
            return false;
        }

        // Two two-char delimiters plus at least one body char make 5 the shortest marker, which
        // also keeps unwrapMarker and charAt(0) in range.
        if(marked.length() < 5) {
            errorReporter.report(new IllegalStateException("" + marked.length()));
            return false;
        }

        String payload = unwrapMarker(marked);
        char expected = payload.charAt(0);
        // Every body char must equal the first, which is what wrapMarker produces; a body such as
        // iir fails at index 2, and the report lists the whole marker as decimal char codes.
        for(int i = 1;i < payload.length(); ++i) {
            char c = payload.charAt(i);
            if(c != expected) {
                String repr = toCodePoints(marked);
                String warning = String.format(Locale.UK,
                        "Expected %d, found %d in %s", (int) expected, (int) c,
                        repr);
                errorReporter.report(new IllegalStateException(warning));
                return false;
            }
        }

        return true;
    }

    /**
     * The mask depends on the kind letter: i and r give one # per body char, so a 7-char body
     * becomes 7 #, while p always gives 6 & whatever the length. Any other kind is reported and
     * the marker itself is returned, so replacing it changes nothing.
     */
    public final String maskedValue(String marked) {
        String payload = unwrapMarker(marked);
        char type = payload.charAt(0);
        int length = payload.length();
        switch (type) {
            case 'p':
                return ampPadding(6);
            case 'i':
                return hashPadding(length);
            case 'r':
                return hashFiller(length);
            default:
                errorReporter.report(new IllegalStateException(type + " not implemented"));
        }

        return marked;
    }

    public final String hashPadding(int length) {
        return repeatChar('#', length);
    }

    public final String ampPadding(int length) {
        return repeatChar('&', length);
    }

    public final String hashFiller(int length) {
        return repeatChar('#', length);
    }

    /**
     * Negative lengths are clamped to 0, so StringUtils.repeat never throws for them.
     */
    public final String repeatChar(char c, int length) {
        return StringUtils.repeat(
                String.valueOf(c), Math.max(0, length)
        );
    }

    public final int visibleLength(String s) {
        return stripSeparators(s).length();
    }

    public final String wrapMarker(String token, char kind) {
        // The kind letter is repeated once for each char that stripSeparators leaves: the token
        // (555) 12-34 becomes 5551234, a body of seven letters. If nothing remains, the body is
        // empty and MARKER_PATTERN will not find the marker.
        int length = visibleLength(token);
        String s = StringUtils.repeat(String.valueOf(kind), length);
        return String.format(Locale.UK, "\uD83C\uDD71%s\uD83C\uDD73", s);
    }

    /**
     * Removes all markers
     */
    public String removeMarked(String s) {
        List<String> matches = findMarkedTokens(s);
        for (String match : matches) {
            s = s.replace(match, "");
        }
        return s;
    }

    public final String unwrapMarker(String s) {
        // Removes two chars at each end, the width of each delimiter; the input must be at least 4
        // chars long.
        return s.substring(2, s.length() - 2);
    }

    /**
     * Replaces the marked match with alternative value
     */
    public final String replaceMarkedWith(String s, String marked) {
        String value = maskedValue(marked);
        return s.replace(marked, value);
    }

    public String replaceAllMarked(String text) {
        List<String> matches = findMarkedTokens(text);
        for (String match : matches) {
            text = replaceMarkedWith(text, match);
        }

        return text;
    }

    public final String toCodePoints(String s) {
        StringBuilder codePoints = new StringBuilder();

        for(char c: s.toCharArray()) {
            codePoints.append((int)c).append(" ");
        }

        return codePoints.toString().trim();
    }

    public String replaceToken(String text, String match, char kind) {
        // With an empty match, String.replace would insert a marker between every pair of chars,
        // so empty text or an empty token returns the text unchanged.
        if(text.isEmpty() || match.isEmpty()) {
            return text;
        }

        String mark = wrapMarker(match, kind);
        return text.replace(match, mark);
    }

    /**
     * Removes separator characters (dashes, spaces, parentheses and brackets).
     */
    public final String stripSeparators(String s) {
        return s.replaceAll("[- ()\\[\\]]", "");
    }

    /**
     * Finds valid marked tokens in a string.
     */
    public List<String> findMarkedTokens(String s) {
        // A shorter string cannot hold a marker, so an empty list is returned without running the
        // matcher.
        if(s.length() < 5) {
            return new ArrayList<>();
        }

        Matcher m = MARKER_PATTERN.matcher(s);
        List<String> matches = new ArrayList<>();

        while(m.find()) {
            String match = m.group();
            if(isValidMarked(match)) {
                matches.add(match);
            }
        }

        return matches;
    }
}
