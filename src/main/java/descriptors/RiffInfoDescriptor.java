/*
 * Turns RiffInfoDirectory tag values into display strings, with getDescription choosing a
 * formatter by tag id. Tag 1 holds raw bytes resolved through ExtraKey, tag 3 a string array
 * resolved item by item, and tag 260 a number of seconds shown as hh:mm:ss. Every other tag falls
 * back to the directory's plain string value. Each formatter returns null when its tag is missing.
 */
package descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.NumericValue;

import tags.RiffDescriptor;

/**
 * Describes tags within a {@link RiffInfoDirectory}.
 */
public class RiffInfoDescriptor extends RiffDescriptor<RiffInfoDirectory> {

    public RiffInfoDescriptor(RiffInfoDirectory directory) {
        super(directory);
    }

    /**
     * Returns the looked-up description of tag 1, read from its raw bytes.
     *
     * @return the description, or null if the tag is absent or has no description.
     */
    private String formatTextValue() {
        final byte[] bytes = directory.getByteArray(1);
        if (bytes == null) {
            return null;
        }

        // The bytes are decoded with the platform default charset before lookup, and a null from
        // ExtraKey.resolve is returned unchanged.
        return ExtraKey.resolve(1, new String(bytes));
    }

    /**
     * Returns a descriptive string denoting the contents of tag 3.
     * <p>
     * Values that can not be matched to a descriptive string are kept as they are.
     *
     * @return the description.
     */
    private String formatStringArray() {
        final String[] values = directory.getStringArray(3);
        if (values == null) {
            return null;
        }

        final List<String> items = new ArrayList<>();
        for (final String string : values) {
            final String definition = ExtraKey.resolve(1, string);
            // Unresolved items keep their raw string, so the result has one element per input
            // value.
            items.add(definition != null ? definition : string);
        }

        // Produces the bracketed, comma-separated form, for example "[a, b]", and "[]" for an
        // empty array.
        return Arrays.toString(items.toArray());
    }

    /**
     * Returns the duration in tag 260 (seconds) formatted as hours:minutes:seconds.
     *
     * @return the description.
     */
    private String formatDuration() {
        final NumericValue value = directory.getNumericValue(260);
        if (value == null) {
            return null;
        }

        final Object[] results = new Object[3];
        // Example: 3725.4 seconds rounds up to 3726, giving hours 1, minutes (int)(62.1 - 60) = 2,
        // and seconds 3726 - 3600 - 120 = 6, formatted as "01:02:06".
        final double time = Math.ceil(value.doubleValue());
        final int hours = (int) (time / Math.pow(60.0, 2.0));
        results[0] = hours;
        final int minutes = (int) (time / Math.pow(60.0, 1.0) - hours * 60);
        results[1] = minutes;
        // Rounds any fractional remainder up to the next whole second rather than truncating it.
        results[2] = (int) Math.ceil(time / Math.pow(60.0, 0.0) - hours * 3600 - minutes * 60);

        return String.format("%1$02d:%2$02d:%3$02d", results);
    }

    @Override
    public String getDescription(int tagId) {
        switch (tagId) {
            case 1:
                return formatTextValue();
            case 3:
                return formatStringArray();
            case 260:
                return formatDuration();
            default:
                // Unlisted tags use the directory's own string conversion, which may be null.
                return directory.getString(tagId);
        }
    }
}
