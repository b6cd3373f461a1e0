/*
 * A lazily evaluated ERROR message logged with the cause whenever a task ends with an exception.
 */
package concurrent.executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TaskExceptionMessage extends Lambda implements Function0 {
    /**
     * One shared instance, since the text never changes.
     */
    public static final TaskExceptionMessage INSTANCE;

    @Override
    public final String invoke() {
        return "Uncaught exception during the task execution";
    }

    public TaskExceptionMessage() {
        super(0);
    }
    
    static {
        INSTANCE = new TaskExceptionMessage();
    }
}
