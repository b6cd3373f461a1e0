/*
 * Keeps downloaded files in one cache folder and limits their total size by deleting the least
 * recently used ones. Entries live in a FileLruCache keyed by file name and weighed by file length
 * in bytes, with a 104857600-byte (100 MiB) budget. The first lookup calls buildCache, which fills
 * the cache from the files already in the folder. Evicting or removing an entry deletes its file
 * from disk. If trimming the current cache throws, isRebuildRequired is set, and the next
 * buildCache discards the cache and rebuilds it from the folder.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import kotlin.collections.CollectionsKt;
import java.util.ArrayList;

import app.log.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.util.LruCache;

public final class DiskCache {
    public static final Companion Companion = new Companion(null);

    /** LRU cache of files keyed by file name, sized by file length. */
    public final class FileLruCache extends LruCache {

        public FileLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            // LruCache calls this on eviction, on remove and when put replaces a value, so every
            // path that drops an entry runs the deletion logic below.
            onEntryRemoved(evicted, (String) key, (File) oldValue, (File) newValue);
        }

        @Override
        public int sizeOf(Object key, Object value) {
            // The size is read from disk on every call, not stored at insertion, so a file changed
            // or deleted outside the cache can be weighed differently later.
            return fileSize((String) key, (File) value);
        }

        @Override
        public void trimToSize(int maxSize) {
            try {
                super.trimToSize(maxSize);
            } catch (Throwable e) {
                // Only a failure in the cache the DiskCache currently holds marks it for rebuild;
                // an exception from an instance that has already been replaced is just logged.
                if (Intrinsics.areEqual(this, DiskCache.getLruCache(DiskCache.this))) {
                    Logger.writer.error(e, "trim to size failed (rebuild)");
                    DiskCache.setRebuildRequired(DiskCache.this, true);
                } else {
                    Logger.writer.error(e, "trim to size failed");
                }
            }
        }

        /**
         * A missing file weighs 0. The int cast is enough because addToCache rejects files longer
         * than maxFileSize (104857600 bytes).
         */
        public int fileSize(String key, File file) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(file, "value");
            if (file.exists()) {
                return (int) file.length();
            }
            return 0;
        }

        public void onEntryRemoved(boolean evicted, String key, File oldFile, File file) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(oldFile, "oldValue");
            // The old file is only deleted when it is not being replaced by itself
            if (!Intrinsics.areEqual(oldFile.getPath(), file != null ? file.getPath() : null)) {
                if (oldFile.delete()) {
                    Logger.writer.debug("remove disk cache (delete): %b, %s", evicted, oldFile);
                    return;
                } else {
                    Logger.writer.debug("remove disk cache (delete) failed: %b, %s", evicted, oldFile);
                    return;
                }
            }
            Logger.writer.debug("update disk cache: %b, %s", evicted, oldFile);
        }
    }

    /**
     * Budget in bytes for the LRU cache. It is read when lruCache is created and again on each
     * rebuild, so a later change only applies after a rebuild.
     */
    public int cacheSize = 104857600;
    /**
     * Set only after a full scan of the folder finishes, so a scan that throws is tried again on
     * the next lookup.
     */
    public boolean isBuilt;
    public FileLruCache lruCache = new FileLruCache(cacheSize);
    /**
     * Files longer than this many bytes are never added to the cache.
     */
    public int maxFileSize = 104857600;
    /**
     * Set when trimming the current cache fails; buildCache clears it and starts over with a new,
     * empty cache.
     */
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
        Intrinsics.checkNotNullParameter(context, "context");
        // The internal cache dir is used when external storage is both unmounted and removable, or
        // when there is no external cache dir. Otherwise the external cache dir is used.
        if (!Intrinsics.areEqual("mounted", Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable() || context.getExternalCacheDir() == null) {
            path = context.getCacheDir().getPath();
        } else {
            File externalCacheDir = context.getExternalCacheDir();
            Intrinsics.checkNotNull(externalCacheDir);
            path = externalCacheDir.getPath();
        }
        File file = new File(path + File.separator + "acme_disk_cache");
        // A failed mkdirs is only logged; the folder path is returned either way.
        if (!file.exists()) {
            if (file.mkdirs()) {
                Logger.writer.debug("create disk cache folder: %s", file);
            } else {
                Logger.writer.debug("create disk cache folder failed: %s", file);
            }
        }
        return file;
    }

    public final synchronized File getCacheFile(Context context, String url) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(url, "url");
        File cacheFolder = getCacheFolder(context);
        // The file name is the decimal url.hashCode(), for example "-1428597" for some URL.
        // addToCache uses this name as the LRU key.
        return new File(cacheFolder, String.valueOf(url.hashCode()));
    }

    public final synchronized void addToCache(Context context, File file) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(file, "file");
        try {
            if (file.exists()) {
                long length = file.length();
                // Entries are accepted only if they are non-empty, no longer than maxFileSize, and
                // located directly in the cache folder. Any file outside that folder is rejected,
                // whatever its name.
                if (length > maxFileSize) {
                    Logger.writer.debug("add disk cache but size too large: %d/%d, %s", length, maxFileSize, file);
                } else if (length == 0) {
                    Logger.writer.debug("add disk cache but invalid: %d, %s", length, file);
                } else if (!Intrinsics.areEqual(file.getParentFile(), getCacheFolder(context))) {
                    Logger.writer.debug("add disk cache but invalid folder: %d, %s", length, file);
                } else {
                    Logger.writer.debug("add disk cache: %d, %s", length, file);
                    // put may trigger trimToSize, which evicts and deletes the oldest files until
                    // the total fits cacheSize.
                    lruCache.put(file.getName(), file);
                }
            } else {
                Logger.writer.debug("add disk cache but file not existed: %s", file);
            }
        } catch (Throwable e) {
            Logger.writer.error(e, "add disk cache failed: %s", file);
        }
    }

    public final synchronized File getCachedFile(Context context, String url) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(url, "url");
        File cacheFile = getCacheFile(context, url);
        String name = cacheFile.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getCacheFile(context, url).name");
        // The lookup key is the hashed file name, the same value addToCache stored under.
        return getValidCachedFile(context, name);
    }

    /** Fills the LRU cache from the cache folder, oldest files first, once or after a rebuild request. */
    public final void buildCache(Context context) {
        // Not synchronized itself. It is called from the synchronized getValidCachedFile, which
        // holds the same lock.
        if (isRebuildRequired) {
            Logger.writer.debug("re-build disk cache");
            isRebuildRequired = false;
            isBuilt = false;
            lruCache = new FileLruCache(cacheSize);
        }
        if (isBuilt) {
            return;
        }
        try {
            Logger.writer.debug("start building disk cache");
            File cacheFolder = getCacheFolder(context);
            File[] listFiles = cacheFolder.listFiles();
            if (listFiles != null) {
                ArrayList cacheFiles = new ArrayList();
                for (File file : listFiles) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "file.name");
                    // Names ending in ".tmp" are in-progress downloads from
                    // ImageLoader.downloadFile and are left out.
                    if (!name.endsWith(".tmp")) {
                        cacheFiles.add(file);
                    }
                }
                // Sorting by ascending modification time adds the oldest files first, so the
                // newest ones end up most recently used and are the last to be evicted.
                Iterable<File> sortedFiles = CollectionsKt.sortedWith(cacheFiles, new LastModifiedComparator());
                if (sortedFiles != null) {
                    for (File file : sortedFiles) {
                        if (file.exists() && file.length() > 0) {
                            Intrinsics.checkNotNullExpressionValue(file, "file");
                            addToCache(context, file);
                        } else if (file.exists()) {
                            if (file.delete()) {
                                Logger.writer.debug("delete invalid disk cache: %s", file);
                            } else {
                                Logger.writer.debug("delete invalid disk cache failed: %s", file);
                            }
                        }
                    }
                }
            }
            isBuilt = true;
            Logger.writer.debug("finish building disk cache");
        } catch (Throwable e) {
            Logger.writer.error(e, "build disk cache failed");
        }
    }

    public final synchronized File getValidCachedFile(Context context, String cacheKey) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cacheKey, "cacheKey");
        buildCache(context);
        try {
            File cachedFile = (File) lruCache.get(cacheKey);
            if (cachedFile != null && cachedFile.exists() && cachedFile.length() != 0) {
                // Touching the file keeps its recency on disk, so a later rebuild orders it
                // correctly.
                cachedFile.setLastModified(System.currentTimeMillis());
                return cachedFile;
            }
            // Missing or empty files are dropped. Removing the key runs onEntryRemoved, which
            // deletes whatever file is left.
            lruCache.remove(cacheKey);
            return null;
        } catch (Throwable e) {
            Logger.writer.error(e, "get disk cache failed: %s", cacheKey);
            return null;
        }
    }
}
