/*
 * Closes an executor service: no new tasks, then waits for the running ones to end; an interrupt
 * while waiting stops them at once and keeps the thread's interrupt.
 */
package executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
    private ExecutorShutdown() {
    }

    public static void close(ExecutorService service) {
        service.shutdown();
        boolean interrupted = false;
        while (!service.isTerminated()) {
            try {
                service.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    service.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
