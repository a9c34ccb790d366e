/*
 * Packs seven values into an array and returns whatever Set ArraySets.fromArray builds from it.
 */
package json2;

import java.util.Set;

import accessibility.filters.ArraySets;

public final class SetUtils {
    public static Set setOf(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        return ArraySets.fromArray(new Object[]{first, second, third, fourth, fifth, sixth, seventh});
    }
}
