/*
 * Builds, on demand, the log text for a dropped queue item, embedding the item's string form.
 */
package concurrent.executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DroppedItemMessage extends Lambda implements Function0 {
    /**
     * A separate instance is made for each item, unlike the singleton message classes.
     */
    public final String item;

    @Override
    public final String invoke() {
        return "Dropped item in BackPressuredBlockingQueue queue: " + item;
    }

    public DroppedItemMessage(String item) {
        super(0);
        this.item = item;
    }
}
