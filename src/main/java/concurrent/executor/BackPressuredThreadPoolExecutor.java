/*
 * Runs submitted tasks one at a time on a single worker thread. Queued work is held in a
 * BackPressureQueue built from the logger, context name and strategy, and threads come from an
 * ExecutorThreadFactory. After each task, afterExecute hands the task and any thrown error to
 * ExecutorUtils.handleTaskCompletion, which logs failures, including failures hidden inside
 * completed Futures.
 */
package concurrent.executor;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import backpressure.BackPressureStrategy;

import executors.TrackedExecutor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.InternalLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BackPressuredThreadPoolExecutor extends ThreadPoolExecutor implements TrackedExecutor {
    public final InternalLogger logger;
    /**
     * Takes effect only if core-thread timeout is enabled, because the core and maximum pool sizes
     * are equal.
     */
    public static final long keepAliveMillis;
    public static final BackPressuredThreadPoolExecutor.Companion Companion = new BackPressuredThreadPoolExecutor.Companion(null);

    @Override
    public void afterExecute(@Nullable Runnable r, @Nullable Throwable t) {
        // The base hook runs first; failures are then logged through the shared completion
        // handler.
        super.afterExecute(r, t);
        ExecutorUtils.handleTaskCompletion(r, t, this.logger);
    }

    public BackPressuredThreadPoolExecutor(
            @NotNull final InternalLogger logger,
            @NotNull final String executorContext, 
            @NotNull BackPressureStrategy backpressureStrategy
    ) {
        // A core and maximum size of 1 make execution strictly sequential; any extra work waits in
        // the back-pressure queue.
        super(
                1,
                1,
                keepAliveMillis,
                TimeUnit.MILLISECONDS,
                new BackPressureQueue(logger, executorContext, backpressureStrategy),
                new ExecutorThreadFactory(executorContext));
        Intrinsics.checkNotNullParameter(logger, "logger");
        Intrinsics.checkNotNullParameter(executorContext, "executorContext");
        Intrinsics.checkNotNullParameter(backpressureStrategy, "backpressureStrategy");
        this.logger = logger;
    }
    
    static {
        // 5000 ms of keep-alive.
        keepAliveMillis = TimeUnit.SECONDS.toMillis(5L);
    }

    public static final class Companion {
        public Companion() {
        }
        
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
