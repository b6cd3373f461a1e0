package app.deeplink;

import df.a_2;

import java.util.Comparator;

// Orders deep link records newest first.
public final class RecordTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        // The arguments are swapped: the second record's timestamp is passed first.
        DeepLinkManager.DeepLinkRecord record1 = (DeepLinkManager.DeepLinkRecord) obj2;
        return a_2.a(record1.getTimestamp(), ((DeepLinkManager.DeepLinkRecord) obj1).getTimestamp());
    }
}
