/*
 * Turns a URL into a Bitmap: it downloads the bytes into the DiskCache folder, or reuses a file
 * already cached there, then decodes them. When a target width-to-height ratio is given, it pads
 * the image with transparent margins. The static methods delegate to one shared ImageLoaderCore,
 * and the DiskCache is created lazily on first use and kept in a static field. Running out of
 * memory is handled by shrinking: decoding retries with larger sample sizes, and padding halves
 * the image and retries.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import app.log.Logger;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ImageLoader {
    /**
     * This core's instance methods are synchronized on the core, while the static wrappers below
     * are synchronized on the ImageLoader class.
     */
    public static final ImageLoaderCore loader = new ImageLoaderCore(null);
    public static DiskCache diskCache;

    public static final class ImageLoaderCore {
        public ImageLoaderCore(){ }
        public ImageLoaderCore(DefaultConstructorMarker marker){
            this();
        }

        /**
         * Creates the shared DiskCache on first call, guarded by this core's lock so one instance
         * is created even with concurrent first calls.
         */
        public final synchronized DiskCache getDiskCache() {
            if (ImageLoader.getDiskCache() == null) {
                ImageLoader.setDiskCache(new DiskCache());
            }
            DiskCache cache = ImageLoader.getDiskCache();
            Intrinsics.checkNotNull(cache);
            return cache;
        }

        public final synchronized Bitmap loadBitmap(Context context, String url, Float ratio) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(url, "url");
            Logger.writer.debug("start download image: %s", url);
            // Any failure to get the file, whether from the network, the cache or the rename,
            // arrives here as null.
            File file = downloadFile(context, url);
            if (file == null) {
                Logger.writer.debug("download image failed: %s", url);
                return null;
            }
            // Decode with a growing sample size until the bitmap fits in memory
            for (int sampleSize = 1; sampleSize <= 64; sampleSize *= 2) {
                try {
                    FileInputStream stream = new FileInputStream(file);
                    Bitmap result;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                            Logger.writer.debug("download image but invalid: %s", url);
                            // An undecodable or zero-sized image is returned as null right away,
                            // without trying larger sample sizes.
                            result = null;
                        } else {
                            Logger.writer.debug("finish download image: %s", url);
                            result = ratio == null ? bitmap : ImageLoader.loader.resizeBitmap(bitmap, ratio);
                        }
                    } catch (Throwable decodeError) {
                        // The stream is closed with the error attached, then the error is rethrown
                        // so the outer handlers can choose between retrying and giving up.
                        CloseableKt.closeFinally(stream, decodeError);
                        throw decodeError;
                    }
                    CloseableKt.closeFinally(stream, null);
                    return result;
                } catch (OutOfMemoryError e) {
                    Logger.writer.debug("download image but need resizing: %d, %s", sampleSize, url);
                } catch (Throwable e) {
                    Logger.writer.error(e, "download image failed: %s", url);
                    return null;
                }
            }
            return null;
        }

    /** Pads the bitmap so that its width to height ratio equals the given ratio. */
    public final Bitmap resizeBitmap(Bitmap bitmap, float ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Logger.writer.debug("start resize bitmap: %dx%d, %f", width, height, ratio);
        float floatWidth = width;
        float floatHeight = height;
        // The check is exact float equality, so a ratio that is only nearly equal still goes
        // through padding.
        if (floatWidth / floatHeight == ratio) {
            Logger.writer.debug("resize bitmap but same: %dx%d, %f", width, height, ratio);
            return bitmap;
        }
        // Whichever side is too short is grown. For 100x50 with ratio 1.0, widthForRatio is 50 and
        // not above 100, so height becomes 100 and the image is padded to 100x100. With ratio 3.0,
        // widthForRatio is 150, so width becomes 150.
        float widthForRatio = floatHeight * ratio;
        if (widthForRatio > floatWidth) {
            width = (int) widthForRatio;
        } else {
            height = (int) (floatWidth / ratio);
        }
        return padBitmap(bitmap, width, height);
    }

    public final Bitmap padBitmap(Bitmap bitmap, int width, int height) {
        try {
            Bitmap paddedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(paddedBitmap, "createBitmap(\n          …GB_8888\n                )");
            Canvas canvas = new Canvas(paddedBitmap);
            int padWidth = bitmap.getWidth() < width ? width - bitmap.getWidth() : 0;
            int padHeight = bitmap.getHeight() < height ? height - bitmap.getHeight() : 0;
            // The source is centred: for 100x50 in 100x100, padHeight is 50, so it is drawn at y =
            // 25 and leaves 25-pixel transparent bands above and below.
            canvas.drawBitmap(bitmap, padWidth / 2f, padHeight / 2f, null);
            return paddedBitmap;
        } catch (OutOfMemoryError e) {
            Logger.writer.debug("padding image need resize: %dx%d", width, height);
            // On OutOfMemoryError both the source and the target are halved and padding is
            // retried, which keeps the target ratio. If the source cannot be shrunk, the original
            // unpadded bitmap is returned.
            Bitmap halvedBitmap = createInSampleSizeBitmap(bitmap);
            if (halvedBitmap == null) {
                Logger.writer.debug("padding image failed");
                return bitmap;
            }
            return padBitmap(halvedBitmap, width / 2, height / 2);
        } catch (Throwable e) {
            Logger.writer.error(e, "padding image failed");
            return bitmap;
        }
    }

    public final Bitmap createInSampleSizeBitmap(Bitmap image) {
        int width = image.getWidth() / 2;
        int height = image.getHeight() / 2;
        // Each OutOfMemoryError halves both sides again. Once either side reaches 0, for example
        // 10x3 to 5x1 to 2x0, the method gives up and returns null.
        while (width > 0 && height > 0) {
            try {
                return Bitmap.createScaledBitmap(image, width, height, true);
            } catch (OutOfMemoryError e) {
                Logger.writer.debug("create in sample size bitmap need resize: %dx%d", width, height);
                width /= 2;
                height /= 2;
            } catch (Throwable e) {
                Logger.writer.error(e, "create in sample size bitmap failed: %dx%d", width, height);
                return null;
            }
        }
        return null;
    }

        public final synchronized File downloadFile(Context context, String url){
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(url, "url");
            File file = null;
            try {
                // A valid cached file is returned without any network access.
                File cachedFile = getDiskCache().getCachedFile(context, url);
                if (cachedFile != null) {
                    Logger.writer.debug("disk cache existed: %s, %s", cachedFile, url);
                    return cachedFile;
                }
                // The temp file goes in the cache folder with a ".tmp" suffix, so buildCache
                // ignores it and the rename below stays within one folder.
                file = File.createTempFile("download_", ".tmp", getDiskCache().getCacheFolder(context));
                Logger.writer.debug("start download file: %s -> %s", url, file);
                InputStream input = new URL(url).openStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        Intrinsics.checkNotNullExpressionValue(input, "input");
                        // The stream is copied in 8192-byte chunks. Each stream is closed via
                        // closeFinally on both the success and the error paths.
                        ByteStreamsKt.copyTo(input, fileOutputStream, 8192);
                    } catch (Throwable copyError) {
                        CloseableKt.closeFinally(fileOutputStream, copyError);
                        throw copyError;
                    }
                    CloseableKt.closeFinally(fileOutputStream, null);
                } catch (Throwable writeError) {
                    CloseableKt.closeFinally(input, writeError);
                    throw writeError;
                }
                CloseableKt.closeFinally(input, null);
                File cacheFile = getDiskCache().getCacheFile(context, url);
                // Renaming puts the finished download under its hashed cache name, so readers only
                // ever see complete files. addToCache may still decline the file, for example if
                // it is too large, and cacheFile is returned either way.
                if (file.renameTo(cacheFile)) {
                    Logger.writer.debug("save download file: %s -> %s", file, cacheFile);
                    getDiskCache().addToCache(context, cacheFile);
                    // After a successful rename the temp path normally no longer exists; the check
                    // only cleans up when it is still there.
                    if (file.exists()) {
                        if (file.delete()) {
                            Logger.writer.debug("delete temp file: %s", file);
                        } else {
                            Logger.writer.debug("delete temp file failed: %s", file);
                        }
                    }
                    return cacheFile;
                }
                Logger.writer.debug("save download file failed: %s -> %s", file, cacheFile);
                if (file.exists()) {
                    if (file.delete()) {
                        Logger.writer.debug("delete temp file: %s", file);
                    } else {
                        Logger.writer.debug("delete temp file failed: %s", file);
                    }
                }
                return null;
            } catch (Throwable e) {
                try {
                    Logger.writer.error(e, "download file failed: %s", url);
                } finally {
                    // The finally block makes sure a partly written temp file is deleted even if
                    // logging throws.
                    if (file != null && file.exists()) {
                        if (file.delete()) {
                            Logger.writer.debug("delete temp file: %s", file);
                        } else {
                            Logger.writer.debug("delete temp file failed: %s", file);
                        }
                    }
                }
                return null;
            }
        }

        public final Bitmap loadBitmapWithoutResize(Context context, String url) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(url, "url");
            return loadBitmap(context, url, null);
        }
    }

    public static final synchronized Bitmap loadBitmap(Context context, String url, Float ratio) {
        return loader.loadBitmap(context, url, ratio);
    }

    public static final synchronized File getDownloadedFile(Context context, String url) {
        return loader.downloadFile(context, url);
    }

    public static final DiskCache getDiskCache() {
        return diskCache;
    }

    public static final void setDiskCache(DiskCache cache) {
        diskCache = cache;
    }

    public static final synchronized Bitmap getBitmap(Context context, String url) {
        return loader.loadBitmapWithoutResize(context, url);
    }
}
