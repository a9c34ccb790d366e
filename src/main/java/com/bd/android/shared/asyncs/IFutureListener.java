/*
 * Told the outcome of an INotifyingFuture: its result and a status, 0 when the task completed,
 * -1 when it threw or was cancelled (the result is then null).
 */
package com.bd.android.shared.asyncs;

public interface IFutureListener<T> {
    void onResult(T result, int resultStatus);
}
