// Stand-in for androidx.work's WorkManager (AAR, not on the class path). Work is kept in memory for the
// process: after its initial delay (posted on the main looper) the worker class is built by reflection
// with (Context, WorkerParameters) and started there; its state goes ENQUEUED, RUNNING, then SUCCEEDED
// or FAILED by its Result, or CANCELLED; periodic work is enqueued again after each run, every interval.
// Unique work names and tags behave as in WorkManager.
package androidx.work;

import android.content.Context;
import android.util.Log;

import androidx.work.impl.DefaultRunnableScheduler;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context context;
    private final RunnableScheduler scheduler = new DefaultRunnableScheduler();
    private final Map<UUID, Work> works = new LinkedHashMap<>();
    private final Map<String, List<Work>> uniqueWorks = new HashMap<>();

    WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void initialize(Context context, Configuration configuration) {
        if (instance != null) {
            throw new IllegalStateException("WorkManager is already initialized");
        }
        instance = new WorkManager(context.getApplicationContext());
    }

    public synchronized void enqueue(WorkRequest request) {
        Work work = new Work(request);
        works.put(request.getId(), work);
        scheduler.scheduleWithDelay(request.getWorkSpec().initialDelay, work);
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        List<Work> named = uniqueWorks.get(uniqueWorkName);
        boolean unfinished = false;
        if (named != null) {
            for (Work work : named) {
                unfinished |= !work.state.isFinished();
            }
        }
        if (unfinished && policy == ExistingWorkPolicy.KEEP) {
            return;
        }
        cancelUniqueWork(uniqueWorkName);
        named = new ArrayList<>();
        uniqueWorks.put(uniqueWorkName, named);
        enqueue(request);
        named.add(works.get(request.getId()));
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        List<Work> named = uniqueWorks.get(uniqueWorkName);
        boolean unfinished = false;
        if (named != null) {
            for (Work work : named) {
                unfinished |= !work.state.isFinished();
            }
        }
        if (unfinished && policy == ExistingPeriodicWorkPolicy.KEEP) {
            return;
        }
        cancelUniqueWork(uniqueWorkName);
        named = new ArrayList<>();
        uniqueWorks.put(uniqueWorkName, named);
        enqueue(request);
        named.add(works.get(request.getId()));
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        List<Work> named = uniqueWorks.get(uniqueWorkName);
        if (named != null) {
            for (Work work : named) {
                cancel(work);
            }
        }
    }

    public synchronized ListenableFuture<List<WorkInfo>> getWorkInfosByTag(String tag) {
        List<WorkInfo> infos = new ArrayList<>();
        for (Work work : works.values()) {
            if (work.request.getTags().contains(tag)) {
                infos.add(new WorkInfo(work.state));
            }
        }
        return Futures.immediateFuture(infos);
    }

    private void cancel(Work work) {
        if (!work.state.isFinished()) {
            scheduler.cancel(work);
            work.state = WorkInfo.State.CANCELLED;
        }
    }

    private final class Work implements Runnable {
        final WorkRequest request;
        volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;

        Work(WorkRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            synchronized (WorkManager.this) {
                if (state != WorkInfo.State.ENQUEUED) {
                    return;
                }
                state = WorkInfo.State.RUNNING;
            }
            ListenableFuture<ListenableWorker.Result> future;
            try {
                WorkerParameters params = new WorkerParameters(request.getWorkSpec().input);
                ListenableWorker worker = DefaultWorkerFactory.INSTANCE.createWorker(context, request.getWorkSpec().workerClassName, params);
                future = worker.startWork();
            } catch (Throwable t) {
                future = Futures.immediateFailedFuture(t);
            }
            final ListenableFuture<ListenableWorker.Result> result = future;
            result.addListener(() -> finish(result), MoreExecutors.directExecutor());
        }

        private void finish(ListenableFuture<ListenableWorker.Result> result) {
            WorkInfo.State end;
            try {
                end = result.get() instanceof ListenableWorker.Result.Success ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
            } catch (Exception e) {
                Log.e(TAG, "Work " + request.getId() + " failed", e);
                end = WorkInfo.State.FAILED;
            }
            synchronized (WorkManager.this) {
                if (state == WorkInfo.State.RUNNING) {
                    long interval = request.getWorkSpec().intervalDuration;
                    if (interval > 0) {
                        // Periodic work runs again after its interval until it is cancelled.
                        state = WorkInfo.State.ENQUEUED;
                        scheduler.scheduleWithDelay(interval, this);
                    } else {
                        state = end;
                    }
                }
            }
        }
    }
}
