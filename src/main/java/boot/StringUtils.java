/*
 * Static helper that repeats a string a given number of times, rejecting negative counts and
 * results longer than Integer.MAX_VALUE chars.
 */
package boot;

/**
 * Lets accessing various String related functions
 */
public final class StringUtils {
    public static String repeat(String s, int times) {
        if (times < 0) {
            throw new IllegalArgumentException("count is negative: " + times);
        }

        int count = s.length();
        if (times == 0 || count == 0) {
            return "";
        }

        if (times == 1) {
            return s;
        }

        // Dividing instead of multiplying keeps the check itself from overflowing int: a 3-char
        // string repeated 1,000,000,000 times gives 3 > 2, so it throws instead of allocating.
        if (s.length() > Integer.MAX_VALUE / times) {
            throw new OutOfMemoryError("Repeating " + s.length() +
                    " bytes String " +
                    times + " times will produce a String exceeding maximum size."
            );
        }

        StringBuilder sb = new StringBuilder(count * times);
        for (int i = 0; i < times; i++) {
            sb.append(s);
        }

        return sb.toString();
    }
}
