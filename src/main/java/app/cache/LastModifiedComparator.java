package app.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by ascending last-modified time, so buildCache adds the oldest files first.
 */
public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return Long.compare(((File) first).lastModified(), ((File) second).lastModified());
    }
}
