/*
 * A lazily evaluated log message for a failed interrupt restore inside sleepQuietly. Its text
 * matches InterruptFailureMessage, while the separate class keeps it tied to that call site.
 */
package concurrent.executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SleepInterruptFailureMessage extends Lambda implements Function0 {
    /**
     * One shared instance with a fixed text.
     */
    public static final SleepInterruptFailureMessage INSTANCE;

    @Override
    public final String invoke() {
        return "Thread was unable to set its own interrupted state";
    }

    public SleepInterruptFailureMessage() {
        super(0);
    }
    
    static {
        INSTANCE = new SleepInterruptFailureMessage();
    }
}
