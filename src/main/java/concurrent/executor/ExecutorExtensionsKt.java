/*
 * Detects and waits for a ThreadPoolExecutor to become idle, using polling helpers that compare
 * scheduled and completed task counts.
 */
package concurrent.executor;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import logging.InternalLogger;

import org.jetbrains.annotations.NotNull;

public abstract class ExecutorExtensionsKt {
    public static final boolean isIdle(@NotNull ThreadPoolExecutor executor) {
        Intrinsics.checkNotNullParameter(executor, "<this>");
        // Idle means every task counted so far has completed; both counts are approximate in
        // ThreadPoolExecutor, so this is a best-effort check.
        return executor.getTaskCount() - executor.getCompletedTaskCount() <= 0L;
    }

    public static final boolean awaitIdle(
            @NotNull ThreadPoolExecutor executor,
            long timeoutMs,
            @NotNull InternalLogger internalLogger
    ) {
        Intrinsics.checkNotNullParameter(executor, "<this>");
        Intrinsics.checkNotNullParameter(internalLogger, "internalLogger");
        long startTimeNanos = System.nanoTime();
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // Example: a 25 ms timeout polls every 10 ms, about three times; a 4 ms timeout sleeps 4
        // ms. A timeout of 0 or less sleeps 0, and the do-while still checks once.
        long sleepMs = RangesKt.coerceIn(timeoutMs, 0L, 10L);

        boolean interrupted;
        do {
            if (isIdle(executor)) {
                return true;
            }

            interrupted = ExecutorUtils.sleepQuietly(sleepMs, internalLogger);
        } while (System.nanoTime() - startTimeNanos < timeoutNanos && !interrupted);

        // A final check after a timeout or an interrupt catches work that finished during the last
        // sleep.
        return isIdle(executor);
    }
}
