package app.pushapi;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;
import app.notification.NotificationListener;

/**
 * Stands in for the push module until it is created: listeners added meanwhile are kept and
 * handed to the real module by bind; messages are not taken.
 */
public final class EmptyPushImpl implements PushApi {

    private final List<NotificationListener> pendingListeners = new ArrayList<>();

    @Override
    public synchronized void addListener(NotificationListener listener) {
        pendingListeners.add(listener);
    }

    @Override
    public boolean isMinevelPush(Object message) {
        Logger.writer.log("push is not created: %s", message);
        return false;
    }

    @Override
    public boolean handlePushMessage(Object message) {
        Logger.writer.log("push is not created: %s", message);
        return false;
    }

    /** Hands the listeners kept so far to the real push module. */
    public synchronized void bind(PushApi push) {
        for (NotificationListener listener : pendingListeners) {
            push.addListener(listener);
        }
        pendingListeners.clear();
    }
}
