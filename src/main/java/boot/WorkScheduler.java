/*
 * Schedules the next run of a WorkManager job under a unique name, initialDelay ms from now (the
 * jobs' own runs and rescheduleCheck schedule the following ones). An existing job is kept unless
 * the interval changed from the previous one or replace is set.
 */
package boot;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class WorkScheduler {
    private WorkScheduler() {
    }

    public static void schedule(@NonNull WorkManager workManager,
                                @NonNull Class<? extends ListenableWorker> workerClass,
                                @NonNull String name,
                                long initialDelay,
                                long interval,
                                long oldInterval,
                                boolean requiresNetwork,
                                boolean replace) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .addTag(name)
                .build();
        ExistingWorkPolicy policy = (replace || interval != oldInterval)
                ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;
        workManager.enqueueUniqueWork(name, policy, request);
    }
}
