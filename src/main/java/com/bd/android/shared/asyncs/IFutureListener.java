/*
 * Told the outcome of an INotifyingFuture: its result and a status, 0 when the task completed,
 * RESULT_FAILED when it threw or was cancelled (the result is then null).
 */
package com.bd.android.shared.asyncs;

public interface IFutureListener<T> {
    int RESULT_FAILED = -1;

    void onResult(T result, int resultStatus);
}
