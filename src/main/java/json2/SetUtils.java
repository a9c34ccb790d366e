/*
 * Packs seven values into an array and returns the Set kotlin's setOf builds from it.
 */
package json2;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetUtils {
    public static Set setOf(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        return SetsKt.setOf(new Object[]{first, second, third, fourth, fifth, sixth, seventh});
    }
}
