/*
 * An executor service on a cached thread pool whose submitted tasks are INotifyingFutures.
 */
package com.bd.android.shared.asyncs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BdExecutorService extends ThreadPoolExecutor implements INotifyingExecutorService {

    public BdExecutorService() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new NotifyingFuture<>(Executors.callable(runnable, value));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new NotifyingFuture<>(callable);
    }

    @Override
    public INotifyingFuture<Void> submit(Runnable task) {
        return (INotifyingFuture<Void>) super.submit(task, (Void) null);
    }

    @Override
    public <T> INotifyingFuture<T> submit(Runnable task, T result) {
        return (INotifyingFuture<T>) super.submit(task, result);
    }

    @Override
    public <T> INotifyingFuture<T> submit(Callable<T> task) {
        return (INotifyingFuture<T>) super.submit(task);
    }

    static final class NotifyingFuture<T> extends FutureTask<T> implements INotifyingFuture<T> {
        private IFutureListener<T> listener;
        private Handler handler;

        NotifyingFuture(Callable<T> callable) {
            super(callable);
        }

        @Override
        public void setListener(IFutureListener<T> listener, Looper looper) {
            synchronized (this) {
                this.listener = listener;
                this.handler = new Handler(looper);
            }
            if (isDone()) {
                notifyListener();
            }
        }

        @Override
        protected void done() {
            notifyListener();
        }

        private void notifyListener() {
            final IFutureListener<T> l;
            final Handler h;
            synchronized (this) {
                l = listener;
                h = handler;
                listener = null;
            }
            if (l == null) {
                return;
            }
            h.post(() -> {
                T result = null;
                int status = 0;
                try {
                    result = get();
                } catch (ExecutionException | CancellationException e) {
                    status = -1;
                } catch (InterruptedException e) {
                    status = -1;
                    Thread.currentThread().interrupt();
                }
                l.onResult(result, status);
            });
        }
    }
}
