/*
 * Declares a printer that appends an instant to a StringBuffer for a locale and estimates printed
 * and maximum lengths.
 */
package time.format;

import org.joda.time.ReadableInstant;

import java.util.Locale;

public interface FieldPrinter {
    void printTo(StringBuffer buffer, ReadableInstant instant, Locale locale);

    int estimatePrintedLength(ReadableInstant instant, int value, Locale locale);

    int estimateMaxLength(ReadableInstant instant, Locale locale);
}
