package app.work;

import java.util.HashMap;
import java.util.Map;

import app.log.Logger;
import core.WorkTimer;

import spec.WorkSpec;

/**
 * Keeps one pending timer per piece of work and hands the work to a {@link WorkScheduler}
 * once its trigger time has come.
 */
public class DelayedWorkTracker {

    public static final String TAG = Logger.tag("DelayedWorkTracker");

    public final WorkScheduler scheduler;
    public final WorkTimer timer;
    /**
     * Keyed by work spec id; holds at most one runnable per id, the one most recently scheduled
     * for it.
     */
    public final Map pendingRunnables;

    public DelayedWorkTracker(WorkScheduler scheduler, WorkTimer workTimer) {
        this.scheduler = scheduler;
        timer = workTimer;
        pendingRunnables = new HashMap();
    }

    /**
     * Schedules work for {@link WorkSpec} at its trigger time, replacing any pending run of the same work.
     *
     * @param workSpec The work that needs to be scheduled
     */
    public void schedule(final WorkSpec workSpec) {
        // Removing and cancelling any earlier runnable first keeps the same work from being handed
        // to the scheduler twice when it is rescheduled.
        Runnable existingRunnable = (Runnable) pendingRunnables.remove(workSpec.id);
        if (existingRunnable != null) {
            timer.cancel(existingRunnable);
        }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Logger.get().debug(TAG, "Scheduling work " + workSpec.id);
                scheduler.enqueue(workSpec);
            }
        };

        pendingRunnables.put(workSpec.id, runnable);
        long now = System.currentTimeMillis();
        // Zero or negative when the trigger time has already passed.
        long delay = workSpec.triggerTimeMillis() - now;
        timer.postDelayed(delay, runnable);
    }

    /**
     * Cancels delayed work.
     *
     * @param workSpecId The identifier for the {@link WorkSpec}
     */
    public void cancel(String workSpecId) {
        // An unknown id, or one already cancelled, is a no-op.
        Runnable runnable = (Runnable) pendingRunnables.remove(workSpecId);
        if (runnable != null) {
            timer.cancel(runnable);
        }
    }
}
