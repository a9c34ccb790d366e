/*
 * Schedules unique periodic work. schedulePeriodic keeps work already scheduled under the name
 * while its period is unchanged and replaces it when the period changed. scheduleDelayed schedules
 * the work to run first after the given delay, replacing or keeping what is scheduled, and, when
 * asked, only with a network connection.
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

public final class WorkScheduling {
    private WorkScheduling() {
    }

    public static void schedulePeriodic(@NonNull WorkManager workManager, @NonNull Class<? extends ListenableWorker> worker,
                                        @NonNull String name, long initialDelayMs, long periodMs, long existingPeriodMs) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, periodMs, TimeUnit.MILLISECONDS)
                .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueueUniquePeriodicWork(name,
                periodMs != existingPeriodMs ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void scheduleDelayed(@NonNull WorkManager workManager, @NonNull Class<? extends ListenableWorker> worker,
                                       @NonNull String name, long delayMs, long periodMs, long existingPeriodMs,
                                       boolean replace, boolean requiresNetwork) {
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(worker, periodMs, TimeUnit.MILLISECONDS)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS);
        if (requiresNetwork) {
            builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        }
        workManager.enqueueUniquePeriodicWork(name,
                replace || periodMs != existingPeriodMs ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
                builder.build());
    }
}
