// Stand-in for androidx.work's PeriodicWorkRequest (AAR, not on the class path): work that runs again
// every repeat interval, the first time after its initial delay.
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    PeriodicWorkRequest(UUID id, WorkSpec workSpec, Set<String> tags) {
        super(id, workSpec, tags);
    }

    public static final class Builder {
        private final UUID id = UUID.randomUUID();
        private final WorkSpec workSpec;
        private final Set<String> tags = new LinkedHashSet<>();

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            workSpec = new WorkSpec(id.toString(), workerClass.getName());
            workSpec.intervalDuration = repeatIntervalTimeUnit.toMillis(repeatInterval);
            // As in WorkManager, the worker's class name is a tag of its work.
            tags.add(workerClass.getName());
        }

        public Builder setConstraints(Constraints constraints) {
            workSpec.constraints = constraints;
            return this;
        }

        public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
            workSpec.initialDelay = timeUnit.toMillis(duration);
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(id, workSpec, new LinkedHashSet<>(tags));
        }
    }
}
