/*
 * Schedules a periodic WorkManager job under a unique name: first run after initialDelay ms, then
 * every interval ms. An existing job is kept unless the interval changed from the previous one or
 * replace is set.
 */
package boot;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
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
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(workerClass, interval, TimeUnit.MILLISECONDS)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .addTag(name)
                .build();
        ExistingPeriodicWorkPolicy policy = (replace || interval != oldInterval)
                ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP;
        workManager.enqueueUniquePeriodicWork(name, policy, request);
    }
}
