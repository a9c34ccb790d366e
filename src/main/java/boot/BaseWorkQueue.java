/*
 * A bounded queue of work items handled one at a time, in order, on a background thread named
 * after the queue. The thread is started by the first enqueue and ends by itself after
 * idleSeconds without work; the next enqueue starts a new one. A full queue refuses new items,
 * or, when dropOldest is set, drops its oldest waiting item to make room. stop() drops the waiting
 * items, shutdown() lets them finish; either way a later enqueue starts the queue again.
 * Subclasses handle an item by overriding process, processItem or handleItem.
 */
package boot;

import androidx.annotation.NonNull;

import app.AppContext;

import reporting.ErrorReporter2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseWorkQueue<T> {
    public final AppContext context;
    public final String name;
    public final boolean dropOldest;
    public final int capacity;
    public final int idleSeconds;
    public ThreadPoolExecutor executor;

    /**
     * A null context means the process-wide AppContext, looked up when an item is handled.
     */
    public BaseWorkQueue(AppContext context, @NonNull String name, boolean dropOldest, int capacity, int idleSeconds) {
        this.context = context;
        this.name = name;
        this.dropOldest = dropOldest;
        this.capacity = capacity;
        this.idleSeconds = idleSeconds;
    }

    public BaseWorkQueue(AppContext context, @NonNull String name, boolean dropOldest) {
        this(context, name, dropOldest, 1000, 60);
    }

    /**
     * Returns false when the item was refused because the queue is full.
     */
    public synchronized boolean enqueue(T item) {
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, 1, idleSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(capacity), r -> new Thread(r, name));
            executor.allowCoreThreadTimeOut(true);
        }
        if (dropOldest && executor.getQueue().remainingCapacity() == 0) {
            executor.getQueue().poll();
        }
        try {
            executor.execute(() -> run(item));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public void submit(T item) {
        enqueue(item);
    }

    /**
     * Drops the items still waiting; the one being handled finishes.
     */
    public synchronized void clear() {
        if (executor != null) {
            executor.getQueue().clear();
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public void run(T item) {
        try {
            process(context != null ? context : AppContext.instance, item);
        } catch (Exception e) {
            ErrorReporter2.getInstance().report(e);
        }
    }

    public void process(AppContext context, T item) {
        processItem(context, item);
    }

    public void processItem(AppContext context, T item) {
        handleItem(context, item);
    }

    public void handleItem(AppContext context, T item) {
    }
}
