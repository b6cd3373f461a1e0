package app.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log. Lines below WARN are written only while logging is enabled (setEnabled, or
 * enableLocalDebug); the format is applied only to lines that are written. Every line goes to one
 * sink, a Base, which writes to logcat; FileLogger extends it to also keep the lines in files.
 * The static fields are one writer under the names the callers use.
 */
public final class Logger {
    private static final String TAG = "Minevel";

    private static volatile boolean enabled;
    private static volatile Base sink = new Base();

    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;
    public static final Companion instance = Companion;
    public static final Companion INSTANCE = Companion;
    public static final Companion writer = Companion;
    public static final Companion logger = Companion;
    public static final Companion logWriter = Companion;
    public static final Companion log = Companion;

    private Logger() {
    }

    /**
     * The sink every written line goes to; this base writes it to logcat, with the stack trace of
     * e appended.
     */
    public static class Base {
        public void log(int level, String tag, String msg, Throwable e) {
            Log.println(level, tag, e == null ? msg : msg + '\n' + Log.getStackTraceString(e));
        }

        /** Releases what the sink holds; called when another sink replaces it. */
        public void destroy() {
        }
    }

    /** The log calls in instance form. */
    public static class LogWriter {
        public void debug(String fmt, Object... args) {
            print(Log.DEBUG, null, fmt, args);
        }

        public void log(String fmt, Object... args) {
            print(Log.DEBUG, null, fmt, args);
        }

        public void debugError(Throwable e, String fmt, Object... args) {
            print(Log.DEBUG, e, fmt, args);
        }

        public void info(String fmt, Object... args) {
            print(Log.INFO, null, fmt, args);
        }

        public void warn(String fmt, Object... args) {
            print(Log.WARN, null, fmt, args);
        }

        public void warn(Throwable e, String fmt, Object... args) {
            print(Log.WARN, e, fmt, args);
        }

        public void error(Throwable e, String fmt, Object... args) {
            print(Log.ERROR, e, fmt, args);
        }

        public void logError(Throwable e, String fmt, Object... args) {
            print(Log.ERROR, e, fmt, args);
        }

        public void logException(Throwable e, String fmt, Object... args) {
            print(Log.ERROR, e, fmt, args);
        }
    }

    public static final class Companion extends LogWriter {
        private Companion() {
        }
    }

    static void print(int level, Throwable e, String fmt, Object... args) {
        if (level < Log.WARN && !enabled) {
            return;
        }
        String msg = args == null || args.length == 0 ? String.valueOf(fmt) : String.format(Locale.US, fmt, args);
        sink.log(level, TAG, msg, e);
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /** Whether the app is built debuggable; fallback when its application info is not there. */
    public static boolean isDebuggable(Context context, boolean fallback) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null ? (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 : fallback;
    }

    /** The sink for local debugging: logcat only, or logcat plus the rotating log files. */
    public static Base localDebugTarget(Context context, boolean logcatOnly) {
        return logcatOnly ? new Base() : new FileLogger(context);
    }

    /** Writes every level from now on, to the given sink; the sink it replaces is destroyed. */
    public static synchronized void enableLocalDebug(Base target) {
        Base old = sink;
        sink = target;
        enabled = true;
        if (old != target) {
            old.destroy();
        }
    }

    public static void v(String fmt, Object... args) {
        print(Log.VERBOSE, null, fmt, args);
    }

    public static void d(String fmt, Object... args) {
        print(Log.DEBUG, null, fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        print(Log.DEBUG, null, fmt, args);
    }

    public static void log(String fmt, Object... args) {
        print(Log.DEBUG, null, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        print(Log.INFO, null, fmt, args);
    }

    public static void info(String fmt, Object... args) {
        print(Log.INFO, null, fmt, args);
    }

    public static void w(Throwable e, String fmt, Object... args) {
        print(Log.WARN, e, fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        print(Log.WARN, null, fmt, args);
    }

    public static void warn(Throwable e, String fmt, Object... args) {
        print(Log.WARN, e, fmt, args);
    }

    public static void warning(String fmt, Object... args) {
        print(Log.WARN, null, fmt, args);
    }

    public static void warning(Throwable e, String fmt, Object... args) {
        print(Log.WARN, e, fmt, args);
    }

    public static void logWarning(Throwable e, String fmt, Object... args) {
        print(Log.WARN, e, fmt, args);
    }

    public static void warnException(Throwable e, String fmt, Object... args) {
        print(Log.WARN, e, fmt, args);
    }

    public static void warnFailure(Throwable e, String fmt, Object... args) {
        print(Log.WARN, e, fmt, args);
    }

    public static void e(Throwable e) {
        print(Log.ERROR, e, String.valueOf(e));
    }

    public static void e(Throwable e, String fmt, Object... args) {
        print(Log.ERROR, e, fmt, args);
    }

    public static void error(String fmt, Object... args) {
        print(Log.ERROR, null, fmt, args);
    }

    public static void error(Throwable e, String fmt, Object... args) {
        print(Log.ERROR, e, fmt, args);
    }

    public static void errorFormat(Throwable e, String fmt, Object... args) {
        print(Log.ERROR, e, fmt, args);
    }

    public static void logError(Throwable e, String fmt, Object... args) {
        print(Log.ERROR, e, fmt, args);
    }

    public static void exception(Throwable e, String fmt, Object... args) {
        print(Log.ERROR, e, fmt, args);
    }

    public static void failure(Throwable e, String fmt, Object... args) {
        print(Log.ERROR, e, fmt, args);
    }
}
