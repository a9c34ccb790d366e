/*
 * Ticks at start and then every interval on a timer thread, raising its progress level by one per
 * tick up to the given maximum, and hands each level to the callback until cancelled.
 */
package com.lantavia.scanner;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer {

    public interface Callback {
        void onProgressUpdate(int progressLevel);
    }

    private final int maxProgress;
    private final long interval;
    private final Callback callback;
    private final Timer timer = new Timer("ProgressTimer", true);
    private volatile int progress = 0;

    public ProgressTimer(int maxProgress, long interval, Callback callback) {
        this.maxProgress = maxProgress;
        this.interval = interval;
        this.callback = callback;
    }

    public void start() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progress < maxProgress) {
                    progress++;
                }
                callback.onProgressUpdate(progress);
            }
        }, 0, interval);
    }

    public void cancel() {
        timer.cancel();
    }

    public int getProgress() {
        return progress;
    }
}
