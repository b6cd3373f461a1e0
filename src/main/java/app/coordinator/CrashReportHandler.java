/*
 * Checks each uncaught exception for whether its stack trace passes through the SDK's packages.
 * Such crashes are logged and reported to RollbarReporter and SessionTracker; every other crash is
 * only logged. In all cases the exception is then handed on to the handler that was the default
 * when this object was built.
 */
package app.coordinator;

import android.content.Context;
import android.util.Log;

import app.log.Logger;

import com.minevel.aiqua.sdk.RollbarReporter;
import com.minevel.aiqua.sdk.SessionTracker;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public static final Companion companion = new Companion();
    /**
     * Each entry is matched as a plain substring of the whole printed trace, so a package prefix
     * also matches every class beneath it.
     */
    public static final String[] sdkPackages = {
            "com.syleza.sdk",
            "com.minevel",
            "androidx.core.app.AiquaJobIntentService",
            "androidx.core.app.AiquaJobServiceEngineImpl"
    };
    public final Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context) {
        this.context = context;
        // Captured once, at construction; a default handler set later is never seen, and if this
        // is null nothing is forwarded.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    // true when the stack trace passes through one of the SDK's packages
    public final boolean isMinevelException(Throwable e) {
        // Log.getStackTraceString also prints chained causes, so an SDK frame in a cause is enough
        // for a match.
        String trace = Log.getStackTraceString(e);
        for (String pkg : CrashReportHandler.sdkPackages) {
            if (trace.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if (this.isMinevelException(e)) {
                Logger.companion.warn(e, "uncaught exception from Minevel");
                RollbarReporter.INSTANCE.reportFatal(this.context, e);
                SessionTracker.instance.reportFatalError(this.context, e);
            } else {
                Logger.companion.warn(e, "uncaught exception");
            }
        } catch (Throwable exception) {
            Logger.companion.logError(exception, "report exception failed");
        } finally {
            // Runs even when reporting throws, so the earlier handler still receives the original
            // exception.
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(t, e);
            }
        }

    }

    public static final class Companion {
        public Companion() {
        }
    }
}
