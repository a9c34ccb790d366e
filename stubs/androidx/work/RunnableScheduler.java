// Stand-in for androidx.work's RunnableScheduler (AAR, not on the class path): runs work after a delay.
package androidx.work;

public interface RunnableScheduler {
    void scheduleWithDelay(long delayInMillis, Runnable runnable);

    void cancel(Runnable runnable);
}
