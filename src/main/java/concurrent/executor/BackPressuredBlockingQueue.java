/*
 * Provides a bounded LinkedBlockingQueue that can report how many queued items share each key, at
 * most once per flush interval. drainKeyCounts checks the injected clock against lastFlushTime
 * and, if it wins the atomic update, returns countKeys over a snapshot of the queue. Items are
 * never removed by counting. Subclasses supply the rest of the queue behaviour and may override
 * getSize, which size() routes through.
 */
package concurrent.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import items.KeyedItem;

public abstract class BackPressuredBlockingQueue extends LinkedBlockingQueue {
    /**
     * Must return a Number of epoch-style milliseconds, since drainKeyCounts unboxes it with
     * longValue.
     */
    public final Function0 currentTimeProvider;
    /**
     * Starts at 0, so the first drainKeyCounts call under a real clock always passes the interval
     * check.
     */
    public AtomicLong lastFlushTime;
    public static final long flushIntervalMillis;
    public static final BackPressuredBlockingQueue.Companion Companion = new BackPressuredBlockingQueue.Companion(null);

    public final Map countKeys() {
        LinkedHashMap keyCounts = new LinkedHashMap();
        // Counting runs over a snapshot array, so concurrent offers or takes do not disturb the
        // iteration.
        Object[] snapshot = super.toArray();
        
        for (Object element : snapshot) {
            
            KeyedItem keyedItem;
            if (element instanceof KeyedItem) {
                keyedItem = (KeyedItem) element;
            } else {
                keyedItem = null;
            }
            
            if (keyedItem != null) {
                 String key = keyedItem.getKey();
                if (key != null) {
                     Integer current = (Integer)keyCounts.get(key);
                     // Example: queued items with keys a, b, a give {a=2, b=1}. LinkedHashMap
                     // keeps keys in the order they were first seen, and items without a key are
                     // skipped.
                     keyCounts.put(key, (current != null ? current : 0) + 1);
                }
            }
        }
        
        return keyCounts;
    }

    public final Map drainKeyCounts() {
        long now = ((Number) this.currentTimeProvider.invoke()).longValue();
        long lastFlush = this.lastFlushTime.get();
        // Example: lastFlush 1000 and now 7000 gives a gap of 6000, above 5000, so counts are
        // returned; now 6000 gives exactly 5000, which fails, so the result is null. compareAndSet
        // lets only one of several concurrent callers win each interval.
        return now - lastFlush > flushIntervalMillis && this.lastFlushTime.compareAndSet(lastFlush, now) ? this.countKeys() : null;
    }

    public int getSize() {
        return super.size();
    }

    @Override
    public final int size() {
        // size is final but routes through getSize, so subclasses change the reported size by
        // overriding getSize.
        return this.getSize();
    }

    public BackPressuredBlockingQueue(int capacity, @NotNull Function0 currentTimeProvider) {
        super(capacity);
        Intrinsics.checkNotNullParameter(currentTimeProvider, "currentTimeProvider");
        this.currentTimeProvider = currentTimeProvider;
        this.lastFlushTime = new AtomicLong(0L);
    }

    // Default-argument constructor: bit 2 of the mask selects the default time provider.
    public BackPressuredBlockingQueue(int capacity, Function0 currentTimeProvider, int defaultsMask, DefaultConstructorMarker marker) {
        this(capacity, (defaultsMask & 2) != 0 ? DefaultTimeProvider.DEFAULT : currentTimeProvider);
    }

    static {
        // 5000 ms is the minimum gap between two successful drainKeyCounts calls.
        flushIntervalMillis = TimeUnit.SECONDS.toMillis(5L);
    }

    public static final class Companion {
        public Companion() {
        }
        
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
