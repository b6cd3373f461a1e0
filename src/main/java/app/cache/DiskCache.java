package app.cache;

import Ig.t_2;

import android.content.Context;
import android.os.Environment;

import bf.x_2;

import java.io.File;
import java.util.ArrayList;

import app.log.Logger;

import pf.DefaultConstructorMarker;
import pf.Intrinsics;

import z.h_2;

/**
 * Caches downloaded files in one folder, named by URL hash, with an LRU bounded by their total
 * size in bytes.
 */
public final class DiskCache {
    public static final Companion Companion = new Companion(null);

    /** LRU cache of files keyed by file name, sized by file length. */
    public final class FileLruCache extends h_2 {

        public FileLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public void b(boolean evicted, Object key, Object oldValue, Object newValue) {
            onEntryRemoved(evicted, (String) key, (File) oldValue, (File) newValue);
        }

        @Override
        public int h(Object key, Object value) {
            // Entry size is the file length in bytes, and a missing file counts as 0, so maxSize
            // is a byte budget.
            return fileSize((String) key, (File) value);
        }

        /**
         * A trim failure on the live cache marks it for rebuild on the next buildCache. A failure
         * on a cache that has already been replaced is only logged.
         */
        @Override
        public void j(int maxSize) {
            try {
                super.j(maxSize);
            } catch (Throwable e) {
                if (Intrinsics.a(this, DiskCache.getLruCache(DiskCache.this))) {
                    Logger.writer.b(e, "trim to size failed (rebuild)");
                    DiskCache.setRebuildRequired(DiskCache.this, true);
                } else {
                    Logger.writer.b(e, "trim to size failed");
                }
            }
        }

        public int fileSize(String key, File file) {
            Intrinsics.e(key, "key");
            Intrinsics.e(file, "value");
            if (file.exists()) {
                return (int) file.length();
            }
            return 0;
        }

        /**
         * Removing an entry deletes its file from disk unless the new value has the same path, so
         * re-adding a file never deletes it.
         */
        public void onEntryRemoved(boolean evicted, String key, File oldFile, File file) {
            Intrinsics.e(key, "key");
            Intrinsics.e(oldFile, "oldValue");
            // The old file is only deleted when it is not being replaced by itself
            if (!Intrinsics.a(oldFile.getPath(), file != null ? file.getPath() : null)) {
                if (oldFile.delete()) {
                    Logger.writer.a("remove disk cache (delete): %b, %s", evicted, oldFile);
                    return;
                } else {
                    Logger.writer.a("remove disk cache (delete) failed: %b, %s", evicted, oldFile);
                    return;
                }
            }
            Logger.writer.a("update disk cache: %b, %s", evicted, oldFile);
        }
    }

    /**
     * 104857600 = 100 × 1024 × 1024 bytes (100 MiB). This field must stay above lruCache, because
     * field initializers run in order and lruCache reads it.
     */
    public int cacheSize = 104857600;
    public boolean isBuilt;
    public FileLruCache lruCache = new FileLruCache(cacheSize);
    /**
     * Files larger than this many bytes are never added.
     */
    public int maxFileSize = 104857600;
    public boolean isRebuildRequired;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public static final FileLruCache getLruCache(DiskCache diskCache) {
        return diskCache.lruCache;
    }

    public static final void setRebuildRequired(DiskCache diskCache, boolean rebuild) {
        diskCache.isRebuildRequired = rebuild;
    }

    public final synchronized File getCacheFolder(Context context) {
        String path;
        Intrinsics.e(context, "context");
        // && binds tighter than ||: the internal cache dir is used when external storage is both
        // unmounted and removable, or when there is no external cache dir.
        if (!Intrinsics.a("mounted", Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable() || context.getExternalCacheDir() == null) {
            path = context.getCacheDir().getPath();
        } else {
            File externalCacheDir = context.getExternalCacheDir();
            Intrinsics.b(externalCacheDir);
            path = externalCacheDir.getPath();
        }
        File file = new File(path + File.separator + "acme_disk_cache");
        if (!file.exists()) {
            if (file.mkdirs()) {
                Logger.writer.a("create disk cache folder: %s", file);
            } else {
                Logger.writer.a("create disk cache folder failed: %s", file);
            }
        }
        return file;
    }

    public final synchronized File getCacheFile(Context context, String url) {
        Intrinsics.e(context, "context");
        Intrinsics.e(url, "url");
        File cacheFolder = getCacheFolder(context);
        // The name is the decimal hashCode of the URL (it may be negative), so the same URL always
        // maps to the same file.
        return new File(cacheFolder, String.valueOf(url.hashCode()));
    }

    /**
     * Only non-empty files up to maxFileSize that sit directly in the cache folder are tracked.
     * Errors are logged, never thrown.
     */
    public final synchronized void addToCache(Context context, File file) {
        Intrinsics.e(context, "context");
        Intrinsics.e(file, "file");
        try {
            if (file.exists()) {
                long length = file.length();
                if (length > maxFileSize) {
                    Logger.writer.a("add disk cache but size too large: %d/%d, %s", length, maxFileSize, file);
                } else if (length == 0) {
                    Logger.writer.a("add disk cache but invalid: %d, %s", length, file);
                } else if (!Intrinsics.a(file.getParentFile(), getCacheFolder(context))) {
                    Logger.writer.a("add disk cache but invalid folder: %d, %s", length, file);
                } else {
                    Logger.writer.a("add disk cache: %d, %s", length, file);
                    lruCache.e(file.getName(), file);
                }
            } else {
                Logger.writer.a("add disk cache but file not existed: %s", file);
            }
        } catch (Throwable e) {
            Logger.writer.b(e, "add disk cache failed: %s", file);
        }
    }

    public final synchronized File getCachedFile(Context context, String url) {
        Intrinsics.e(context, "context");
        Intrinsics.e(url, "url");
        File cacheFile = getCacheFile(context, url);
        String name = cacheFile.getName();
        Intrinsics.d(name, "getCacheFile(context, url).name");
        return getValidCachedFile(context, name);
    }

    /** Fills the LRU cache from the cache folder, oldest files first, once or after a rebuild request. */
    public final void buildCache(Context context) {
        // A rebuild replaces the LRU object without evicting anything, so no files are deleted.
        // The folder is then read again.
        if (isRebuildRequired) {
            Logger.writer.a("re-build disk cache");
            isRebuildRequired = false;
            isBuilt = false;
            lruCache = new FileLruCache(cacheSize);
        }
        if (isBuilt) {
            return;
        }
        try {
            Logger.writer.a("start building disk cache");
            File cacheFolder = getCacheFolder(context);
            File[] listFiles = cacheFolder.listFiles();
            if (listFiles != null) {
                ArrayList arrayList = new ArrayList();
                for (File file : listFiles) {
                    String name = file.getName();
                    Intrinsics.d(name, "file.name");
                    // The ".tmp" check keeps in-progress downloads, which ImageLoader creates with
                    // that suffix, out of the cache.
                    if (!t_2.t(name, ".tmp", false, 2, null)) {
                        arrayList.add(file);
                    }
                }
                // Adding oldest first makes the least recently touched files the first evicted
                // once the budget is exceeded.
                Iterable<File> sortedFiles = x_2.I0(arrayList, new LastModifiedComparator());
                if (sortedFiles != null) {
                    for (File file2 : sortedFiles) {
                        // Empty files are deleted. Files that vanished after listing are skipped.
                        if (file2.exists() && file2.length() > 0) {
                            Intrinsics.d(file2, "file");
                            addToCache(context, file2);
                        } else if (file2.exists()) {
                            if (file2.delete()) {
                                Logger.writer.a("delete invalid disk cache: %s", file2);
                            } else {
                                Logger.writer.a("delete invalid disk cache failed: %s", file2);
                            }
                        }
                    }
                }
            }
            // Set only when building succeeds, so a failed build is retried on the next call.
            isBuilt = true;
            Logger.writer.a("finish building disk cache");
        } catch (Throwable e) {
            Logger.writer.b(e, "build disk cache failed");
        }
    }

    public final synchronized File getValidCachedFile(Context context, String cacheKey) {
        Intrinsics.e(context, "context");
        Intrinsics.e(cacheKey, "cacheKey");
        buildCache(context);
        try {
            File cachedFile = (File) lruCache.d(cacheKey);
            if (cachedFile != null && cachedFile.exists() && cachedFile.length() != 0) {
                // Touching the modification time keeps disk order in step with use, so a rebuild
                // keeps recency order.
                cachedFile.setLastModified(System.currentTimeMillis());
                return cachedFile;
            }
            // Drops the key when the file is missing or empty.
            lruCache.f(cacheKey);
            return null;
        } catch (Throwable e) {
            Logger.writer.b(e, "get disk cache failed: %s", cacheKey);
            return null;
        }
    }
}
