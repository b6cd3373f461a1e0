/*
 * Checks the FileProvider that the manifest declares, end to end. A cache file gets a content URI
 * under the freshchat_cache root, and the ContentResolver then opens it, types it and reports its
 * name and size, as a receiving app would. Files and external files map to roots of their own, and
 * a file in the data directory that lies under no configured path is refused.
 */
package com.zennemex.love_coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Freshchat file provider as the manifest declares it. One test only: FileProvider caches each authority's
 * roots process-wide, and every Robolectric test gets other data directories.
 */
@RunWith(RobolectricTestRunner.class)
public class FreshchatFileProviderTest {
    /**
     * This must equal the authority in the manifest, or getUriForFile finds no path configuration
     * for it.
     */
    private static final String AUTHORITY = "com.zennemex.love_coffee.provider";

    @Test
    public void fileUnderThePathsGetsAContentUriAnotherAppCanOpenAndOthersNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "chat/receipt.txt");
        // The parent directory is created first because Files.write does not create missing
        // directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "2 x flat white".getBytes(StandardCharsets.UTF_8));

        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, file);
        // After the authority the URI holds the root's name, followed by the file's path relative
        // to the cache directory.
        assertEquals("content://" + AUTHORITY + "/freshchat_cache/chat/receipt.txt", uri.toString());

        // what the other app does with the URI it was given
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("2 x flat white", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", app.getContentResolver().getType(uri));
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("receipt.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 14 is the byte length of "2 x flat white" in UTF-8, and the size comes from the file
            // on disk.
            assertEquals(14, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        assertEquals("content://" + AUTHORITY + "/freshchat_files/a.jpg",
                FileProvider.getUriForFile(app, AUTHORITY, new File(app.getFilesDir(), "a.jpg")).toString());
        assertEquals("content://" + AUTHORITY + "/freshchat_external_files/b.jpg",
                FileProvider.getUriForFile(app, AUTHORITY, new File(app.getExternalFilesDir(null), "b.jpg")).toString());
        try {
            // shared_prefs under the data directory lies below none of the configured roots, so
            // getUriForFile must throw IllegalArgumentException.
            FileProvider.getUriForFile(app, AUTHORITY, new File(app.getDataDir(), "shared_prefs/secret.xml"));
            fail("a file outside the paths got a URI");
        } catch (IllegalArgumentException expected) {
        }
    }
}
