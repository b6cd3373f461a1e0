package app.deeplink;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders deep link records newest first.
public final class RecordTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        // The arguments are swapped: the second record's timestamp is passed first.
        DeepLinkManager.DeepLinkRecord record1 = (DeepLinkManager.DeepLinkRecord) obj2;
        return ComparisonsKt.compareValues(record1.getTimestamp(), ((DeepLinkManager.DeepLinkRecord) obj1).getTimestamp());
    }
}
