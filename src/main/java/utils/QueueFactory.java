/*
 * Makes the queue an object pool keeps its instances in, sized for the pool's maximum.
 */
package utils;

import java.util.ArrayDeque;
import java.util.Queue;

public final class QueueFactory {
    public static <T> Queue<T> create(int size) {
        return new ArrayDeque<>(size);
    }
}
