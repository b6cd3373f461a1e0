/*
 * Writes log lines to rotating files in an app cache folder while still passing each call to
 * Logger.Base. A dedicated HandlerThread owns all file state: the constructor posts initialize,
 * log posts writeLogEntry, and runOnLogThread runs work inline when already on that thread, so the
 * stream, byte count and shared date formats are used from that one thread. Each file rolls over
 * near 1 MiB through rotateFile, which writes a header and then trims the folder to about 10 MiB,
 * keeping the newest files. Buffered bytes reach disk through a flush rescheduled 15 seconds after
 * each write and forced on rotation.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileLogger extends Logger.Base {
    private static final String TAG = FileLogger.class.getSimpleName();

    // total size of all files kept in the log folder
    private static final int MAX_TOTAL_SIZE = 1024 * 1024 * 10;
    // size at which the active file is rotated
    private static final int MAX_SINGLE_FILE_SIZE = 1024 * 1024;

    /**
     * SimpleDateFormat is not thread-safe; these shared instances are only used by code that runs
     * on the log thread.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
    private static final SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Indexed by the android.util.Log priority, VERBOSE being 2 up to ASSERT at 7, so slots 0 and
     * 1 are unused; names are padded to six characters to keep columns aligned.
     */
    private static final String[] levelNames = new String[]{
            "", "", "VERB  ", "DEBUG ", "INFO  ", "WARN  ", "ERROR ", "ASSERT"
    };

    private final File logDir;
    private final int pid;
    private final HandlerThread flushThread;
    private final Handler flushHandler;
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending delayed flush.
     */
    private final Runnable flushTask;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private String processName = "";
    private String versionName;
    private String uid;
    private String installTime;
    private String updateTime;
    private File activeFile;
    private long bytesWritten;
    private OutputStream outputStream;

    public FileLogger(Context context) {
        pid = Process.myPid();
        File externalCacheDir = context.getExternalCacheDir();
        // Falls back to the internal cache when getExternalCacheDir returns null, as it does when
        // shared storage is unavailable.
        logDir = new File(
                externalCacheDir != null ? externalCacheDir : context.getCacheDir(),
                "minevel-log"
        );

        flushThread = new HandlerThread(TAG);
        flushThread.start();
        flushHandler = new Handler(flushThread.getLooper());
        flushTask = () -> flushStream(this);
        // Posted rather than run inline, so log calls made after construction queue behind it on
        // the same Handler and find the file already open.
        runOnLogThread(() -> FileLogger.initialize(this, context));
    }

    private static void runFlushTask(FileLogger that) {
        that.flushTask.run();
    }

    private static void flushStream(FileLogger that) {
        if (that.outputStream != null) {
            try {
                that.outputStream.flush();
            } catch (IOException e) {
                // sneakyThrow lets the IOException leave the Runnable unchecked, so it propagates
                // out of the posted task on the log thread.
                throw sneakyThrow(e);
            }
        }
    }

    private static void writeLogEntry(final FileLogger that, int tid, int level, String tag, String msg) {
        String line = String.format(Locale.US, "%s [%d-%d] %s [%s]: %s\n",
                displayFormat.format(new Date()),
                that.pid,
                tid,
                levelNames[level],
                tag,
                msg
        );
        byte[] packed = line.getBytes(StandardCharsets.UTF_8);

        // Rotation happens before the write, so a line never straddles two files; with 1,048,000
        // bytes written and a 600-byte line, 1,048,600 >= 1,048,576 and the line goes into the new
        // file.
        if (that.bytesWritten + packed.length >= MAX_SINGLE_FILE_SIZE) {
            that.rotateFile();
        }

        // With no open stream, as after a failed folder or file creation, the line is dropped.
        if (that.outputStream != null) {
            try {
                that.outputStream.write(packed);
                that.bytesWritten += packed.length;

                // Removing then reposting turns the flush into a debounce: it runs 15 seconds
                // after the last write rather than the first.
                that.flushHandler.removeCallbacks(that.flushTask);
                that.flushHandler.postDelayed(that.flushTask, 1000L * 15L);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    private static void initialize(FileLogger that, Context context) {
        that.processName = that.resolveProcessName(context);

        // Any failure here is swallowed, leaving the remaining package fields null, which the file
        // header then prints as null.
        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                that.versionName = packageInfo.versionName + "(" + packageInfo.getLongVersionCode() + ")";
            } else {
                //noinspection deprecation
                that.versionName = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
            }
            that.uid = String.valueOf(packageInfo.applicationInfo != null ? packageInfo.applicationInfo.uid : null);
            that.installTime = displayFormat.format(new Date(packageInfo.firstInstallTime));
            that.updateTime = displayFormat.format(new Date(packageInfo.lastUpdateTime));
        } catch (Throwable ignore) {
        }

        // If the folder cannot be made, no file is opened and outputStream stays null, so every
        // later entry is dropped.
        if (!that.logDir.exists() && !that.logDir.mkdirs()) {
            that.logInternal("create log folder failed: %s", new Object[]{that.logDir}, null);
            return;
        }

        that.rotateFile();

        that.logInternal("create file logger: %s, maxSize=%d, singleSize=%d",
                new Object[]{that.processName, MAX_TOTAL_SIZE, MAX_SINGLE_FILE_SIZE}, null);
    }

    private static void releaseResources(FileLogger that) {
        that.logInternal("destroy", new Object[0], null);

        // destroyed is already true, so the runOnLogThread inside cancelFlushTask does nothing and
        // only the pending delayed flush is removed; closing the buffered stream below still
        // writes out what remains.
        that.cancelFlushTask();

        try {
            if (that.outputStream != null) {
                that.outputStream.close();
            }
        } catch (Throwable t) {
            that.logInternal("close output stream failed: %s", new Object[]{that.activeFile, t}, null);
        } finally {
            that.outputStream = null;
        }

        // quitSafely lets messages already due run first; entries posted before destroy sit ahead
        // of this task in the queue and are written before the stream closes.
        that.flushThread.quitSafely();
    }

    // Drops the pending delayed flush and flushes right away on the log thread.
    private void cancelFlushTask() {
        flushHandler.removeCallbacks(flushTask);
        runOnLogThread(() -> FileLogger.runFlushTask(this));
    }

    private String resolveProcessName(Context context) {
        String current = Dispatcher.MainThread.getProcessName(context);
        if (current != null && current.startsWith(context.getPackageName())) {
            // For package com.example.app and process com.example.app:remote this leaves
            // ":remote", which becomes "remote" below; a process named exactly like the package
            // becomes empty and maps to "main".
            current = current.substring(context.getPackageName().length());
        }

        if (current == null || current.isEmpty()) {
            return "main";
        } else if (current.startsWith(":") || current.startsWith(".")) {
            return current.substring(1);
        }

        return current;
    }

    private void logInternal(String fmt, Object[] argv, Throwable e) {
        // Calling super.log instead of log keeps these internal messages out of the file, so
        // rotateFile and cleanup can report without re-entering writeLogEntry.
        super.log(Log.DEBUG, TAG, String.format(fmt, argv), e);
    }

    private void rotateFile() {
        try {
            if (outputStream != null) {
                byte[] eof = "\n==== End of File ====".getBytes(StandardCharsets.UTF_8);
                outputStream.write(eof);
            }

            // rotateFile only runs from initialize and writeLogEntry, both on the log thread, so
            // this flush happens synchronously before close.
            cancelFlushTask();

            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Throwable t) {
            logInternal("close stream failed: %s", new Object[]{activeFile, t}, null);
        } finally {
            // Clearing the field in finally leaves no stale stream for later writes even when
            // close fails.
            outputStream = null;
        }

        // Millisecond timestamps plus the process name give each rotation and each process sharing
        // the folder its own file.
        File targetFile = new File(
                logDir,
                timestampFormat.format(new Date()) + "_" + processName + ".log"
        );

        // An existing file with the same name is deleted so that createNewFile can succeed.
        if (targetFile.exists()) {
            if (targetFile.delete()) {
                logInternal("delete active file: %s", new Object[]{targetFile}, null);
            } else {
                logInternal("delete active file failed: %s", new Object[]{targetFile}, null);
            }
        }

        try {
            if (targetFile.createNewFile()) {
                logInternal("create new file: %s", new Object[]{targetFile}, null);

                try {
                    bytesWritten = 0;
                    activeFile = targetFile;
                    outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

                    byte[][] headers = new byte[][]{
                            String.format("==== Build=%s, Version=%s, UID=%s, API=%d, Model=%s ====\n",
                                    "release", versionName, uid, Build.VERSION.SDK_INT, Build.MODEL)
                                    .getBytes(StandardCharsets.UTF_8),
                            String.format("==== Installed=%s, Updated=%s ====\n\n",
                                    installTime, updateTime)
                                    .getBytes(StandardCharsets.UTF_8)
                    };
                    for (byte[] header : headers) {
                        if (outputStream != null) {
                            outputStream.write(header);
                        }
                        bytesWritten += header.length;
                    }

                    // Forces the header to disk at once instead of waiting for the first log line.
                    cancelFlushTask();
                } catch (Throwable t) {
                    logInternal("create output stream failed: %s", new Object[]{targetFile, t}, null);
                    outputStream = null;
                }

                // Cleanup runs after the new file exists, so that nearly empty newest file sorts
                // first and is kept.
                cleanupOldFiles();
            } else {
                logInternal("create new file failed: %s", new Object[]{targetFile}, null);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void destroy() {
        if (destroyed.get()) {
            logInternal("destroy and already destroyed", new Object[0], null);
            return;
        }
        destroyed.set(true);

        // runOnLogThread skips work once destroyed, so the release goes to the log thread directly
        if (Looper.myLooper() == flushThread.getLooper()) {
            FileLogger.releaseResources(this);
        } else {
            flushHandler.post(() -> FileLogger.releaseResources(FileLogger.this));
        }
    }

    @Override
    public void log(int level, String tag, String msg, Throwable e) {
        super.log(level, tag, msg, e);

        final int tid = Process.myTid();
        // The thread id is taken here on the calling thread, since inside the runnable
        // Process.myTid would give the log thread's id.
        runOnLogThread(() -> FileLogger.writeLogEntry(this, tid, level, tag, msg));
    }

    private void cleanupOldFiles() {
        File[] files = logDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable; nothing is deleted
        // then.
        if (files == null) return;

        if (files.length > 1) {
            Arrays.sort(files, new FileAgeComparator());
        }

        long size = 0;
        boolean deleteMode = false;

        for (File path : files) {
            final long length = path.length();
            final long nextSize = size + length;
            // Once the running total reaches 10 MiB, this file and every older one are deleted;
            // with ten 1 MiB files, nine are kept at 9 MiB and the tenth, reaching 10 MiB, goes
            // along with anything older.
            if (nextSize >= MAX_TOTAL_SIZE) {
                deleteMode = true;
            }

            if (deleteMode) {
                if (path.delete()) {
                    logInternal("delete cache file: %s", new Object[]{path}, null);
                } else {
                    logInternal("delete cache file failed: %s", new Object[]{path}, null);
                }
                size -= length;
            } else {
                size = nextSize;
            }
        }
    }

    private void runOnLogThread(Runnable runnable) {
        // After destroy all new work is dropped, including flushes requested through
        // cancelFlushTask.
        if (destroyed.get()) return;

        if (Looper.myLooper() == flushThread.getLooper()) {
            runnable.run();
        } else {
            flushHandler.post(runnable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed while
        // the original checked exception is thrown unchanged; the return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }

    private static final class FileAgeComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // newest to oldest
            return Long.compare(f2.lastModified(), f1.lastModified());
        }
    }
}
