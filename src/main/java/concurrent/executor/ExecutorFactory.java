/*
 * Declares the one factory method that builds a scheduled executor from a logger, a context name
 * and a back-pressure strategy.
 */
package concurrent.executor;

import java.util.concurrent.ScheduledExecutorService;

import backpressure.BackPressureStrategy;

import logging.InternalLogger;

import org.jetbrains.annotations.NotNull;

public interface ExecutorFactory {
    @NotNull
    ScheduledExecutorService createScheduledExecutor(@NotNull InternalLogger logger, @NotNull String executorContext, @NotNull BackPressureStrategy backpressureStrategy);
}
