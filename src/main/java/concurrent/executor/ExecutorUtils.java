/*
 * Shared helpers for executors. handleTaskCompletion finds a task's failure, whether it was thrown
 * directly or stored in a completed Future, and logs it; sleepQuietly sleeps and turns an
 * interrupt into a return value. Both keep the thread's interrupt flag set after an interrupt and
 * log a message supplier instead of throwing.
 */
package concurrent.executor;

import bf.p_2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kotlin.jvm.internal.Intrinsics;

import logging.InternalLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ExecutorUtils {
    public static final void handleTaskCompletion(@Nullable Runnable r, @Nullable Throwable throwable, @NotNull InternalLogger logger) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        Throwable error = throwable;
        
        // Tasks wrapped as Futures, such as those from submit, keep their exception inside the
        // Future instead of passing it as throwable, so a finished Future is unwrapped here.
        if (throwable == null && r instanceof Future && ((Future)r).isDone()) {
             
            try {
                ((Future)r).get();
            } catch (CancellationException cancellation) {
                error = cancellation;
            } catch (ExecutionException execution) {
                // The task's own exception is the cause, not the ExecutionException wrapper.
                error = execution.getCause();
            } catch (InterruptedException interrupted) {
                try {
                    // Restores the interrupt status that catching InterruptedException cleared, so
                    // code higher up can still see it.
                    Thread.currentThread().interrupt();
                } catch (SecurityException securityException) {
                    InternalLogger.Companion.log$default(logger, InternalLogger.LogLevel.ERROR, InternalLogger.LogTarget.MAINTAINER, InterruptFailureMessage.INSTANCE, securityException, false, null,
                            48, null);
                }
            }
        }

        if (error != null) {
            
            // Task failures are logged at ERROR to both the user and telemetry targets, with the
            // cause attached.
            InternalLogger.Companion.log$default(logger, InternalLogger.LogLevel.ERROR,
                    p_2.n(new InternalLogger.LogTarget[]{InternalLogger.LogTarget.USER, InternalLogger.LogTarget.TELEMETRY}),
                    TaskExceptionMessage.INSTANCE, error, false,
                    null, 48, null);
        }
        
    }

    public static final boolean sleepQuietly(long delayMillis, @NotNull InternalLogger internalLogger) {
        Intrinsics.checkNotNullParameter(internalLogger, "internalLogger");
        
        try {
            // Returns false after a full, uninterrupted sleep.
            Thread.sleep(delayMillis);
            return false;
        } catch (InterruptedException interrupted) {
            
            try {
                Thread.currentThread().interrupt();
            } catch (SecurityException securityException) {
                InternalLogger.Companion.log$default(internalLogger, InternalLogger.LogLevel.ERROR, InternalLogger.LogTarget.MAINTAINER, SleepInterruptFailureMessage.INSTANCE, securityException, false, null, 48, null);
            }
            
            // True tells loops such as awaitIdle to stop waiting early.
            return true;
        } catch (IllegalArgumentException e) {
            InternalLogger.Companion.log$default(internalLogger, InternalLogger.LogLevel.WARN, InternalLogger.LogTarget.MAINTAINER, NegativeSleepMessage.INSTANCE,e, false, null, 48, null);
            // A negative delay makes Thread.sleep throw IllegalArgumentException; it is logged as
            // a warning and treated as an uninterrupted sleep.
            return false;
        }
    }
}
