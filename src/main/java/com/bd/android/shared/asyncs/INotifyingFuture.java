/*
 * A future that tells a listener its outcome, on the given looper's thread, once the task is done
 * (at once when it already is).
 */
package com.bd.android.shared.asyncs;

import android.os.Looper;

import java.util.concurrent.Future;

public interface INotifyingFuture<T> extends Future<T> {
    void setListener(IFutureListener<T> listener, Looper looper);
}
