/*
 * A lazily evaluated log message used when re-setting the interrupt flag after Future.get is
 * interrupted fails with a SecurityException.
 */
package concurrent.executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InterruptFailureMessage extends Lambda implements Function0 {
    /**
     * One shared instance, since the message carries no state.
     */
    public static final InterruptFailureMessage INSTANCE;

    @Override
    public final String invoke() {
        return "Thread was unable to set its own interrupted state";
    }

    public InterruptFailureMessage() {
        super(0);
    }
    
    static {
        INSTANCE = new InterruptFailureMessage();
    }
}
