// Stand-in for androidx.work's impl.DefaultRunnableScheduler (AAR, not on the class path): posts to the
// main looper, so delays follow the looper's clock.
package androidx.work.impl;

import android.os.Handler;
import android.os.Looper;

import androidx.work.RunnableScheduler;

public class DefaultRunnableScheduler implements RunnableScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void scheduleWithDelay(long delayInMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayInMillis);
    }

    @Override
    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
