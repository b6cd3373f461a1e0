/*
 * A lazily evaluated warning used when sleepQuietly receives a negative delay, which Thread.sleep
 * rejects.
 */
package concurrent.executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NegativeSleepMessage extends Lambda implements Function0 {
    /**
     * One shared instance, since the text never changes.
     */
    public static final NegativeSleepMessage INSTANCE;

    @Override
    public final String invoke() {
        return "Thread tried to sleep for a negative amount of time";
    }

    public NegativeSleepMessage() {
        super(0);
    }
    
    static {
        INSTANCE = new NegativeSleepMessage();
    }
}
