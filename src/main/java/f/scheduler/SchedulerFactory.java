package f.scheduler;

import rx.Scheduler;
import rx.internal.schedulers.ExecutorScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates schedulers on demand.
 */
public final class SchedulerFactory {

    private static final AtomicReference<SchedulerFactory> instance
            = new AtomicReference<SchedulerFactory>();

    /**
     * Create a scheduler based on the executor.
     * @param executor the underlying task executor
     * @return the scheduler
     */
    public static Scheduler create(Executor executor) {
        return new ExecutorScheduler(executor);
    }
}
