/*
 * Marks objects that can be reset with clear(); GroupedLinkedMap calls it on keys it stops
 * holding.
 */
package util.pool;

public interface Poolable {
    void clear();
}
