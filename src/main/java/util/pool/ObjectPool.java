/*
 * Recycles Poolable objects. acquire takes a queued instance, or calls create() when the queue is
 * empty. release queues an object unless 20 are already held, in which case the object is dropped.
 * Objects go back as they are, because release never calls clear().
 */
package util.pool;

import java.util.Queue;

import utils.QueueFactory;

public abstract class ObjectPool<T extends Poolable> {
    private static final int MAX_POOL_SIZE = 20;
    public final Queue<T> pool;

    public ObjectPool() {
        pool = QueueFactory.create(MAX_POOL_SIZE);
    }

    public T acquire() {
        //noinspection unchecked
        var result = (T) pool.poll();

        if (result == null) {
            result = create();
        }

        return result;
    }

    public void release(final T pObject) {
        if (pool.size() < MAX_POOL_SIZE) {
            pool.offer(pObject);
        }
    }

    public abstract T create();
}
