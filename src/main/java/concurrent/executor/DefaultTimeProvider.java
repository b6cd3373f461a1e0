/*
 * Supplies the current wall-clock time in milliseconds as a boxed Long through a shared singleton,
 * used as the default clock for BackPressuredBlockingQueue.
 */
package concurrent.executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DefaultTimeProvider extends Lambda implements Function0 {
    public static final DefaultTimeProvider DEFAULT;

    @Override
    public final Long invoke() {
        // The value is autoboxed; callers unbox it through Number.longValue.
        return System.currentTimeMillis();
    }

    public DefaultTimeProvider() {
        super(0);
    }
    
    static {
        DEFAULT = new DefaultTimeProvider();
    }
}
