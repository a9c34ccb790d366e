/*
 * Declares a locale-aware parser that reads a field from text, starting at a position, into a
 * ParseContext.
 */
package time.format;

import time.ParseContext;

import java.util.Locale;

public interface FieldParser {
    int parseInto(ParseContext context, String text, int position, Locale locale);
}
