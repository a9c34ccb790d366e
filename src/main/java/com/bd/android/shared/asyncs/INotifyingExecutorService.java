/*
 * Declares an executor service whose three submit overloads return INotifyingFuture instead of a
 * plain Future. Because it also extends AutoCloseable and supplies a default close(),
 * implementations can be used in try-with-resources and only have to narrow the submit variants.
 */
package com.bd.android.shared.asyncs;

import executors.ExecutorShutdown;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Base interface common for all executor services which return NotifyingFuture objects
 * instead of simple futures
 */
public interface INotifyingExecutorService extends ExecutorService, AutoCloseable {

    /**
     * Closes this executor service through the shared shutdown helper
     */
    @Override
    default void close() {
        // The service passes itself, so every shutdown step taken on close is decided by
        // ExecutorShutdown and not by the implementing class.
        ExecutorShutdown.close(this);
    }

    /**
     * Creates a notifying future
     * @param task - task to be executed
     * @return NotifyingFuture instance
     */
    @Override
    INotifyingFuture<Void> submit(final Runnable task);

    /**
     * Creates a notifying future which provides the original result
     * @param task - task to be executed
     * @param result - result to return from future
     * @return NotifyingFuture instance
     */
    @Override
    <T> INotifyingFuture<T> submit(final Runnable task, T result);

    /**
     * Creates a notifying future
     * @param task - callable to be executed
     * @return NotifyingFuture instance
     */
    @Override
    <T> INotifyingFuture<T> submit(final Callable<T> task);
}
