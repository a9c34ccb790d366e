/*
 * Declares a locale-aware parser that reads a field from text, starting at a position, into a
 * ParseContext.
 */
package time.format;

import org.joda.time.format.DateTimeParserBucket;

import java.util.Locale;

public interface FieldParser {
    int parseInto(DateTimeParserBucket context, String text, int position, Locale locale);
}
