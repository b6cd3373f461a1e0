/*
 * Comparator used by DeepLinkManager.saveRecords so that newer values win the attribution merge.
 */
package app.deeplink;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders deep link records newest first.
public final class RecordTimeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Arguments are swapped, so timestamps 200 and 100 compare negative and 200 sorts first.
        return ComparisonsKt.compareValues(((DeepLinkManager.DeepLinkRecord) second).getTimestamp(), ((DeepLinkManager.DeepLinkRecord) first).getTimestamp());
    }
}
