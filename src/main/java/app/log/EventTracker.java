/*
 * Forwards events to a CoreSdk, holding them in a queue until a CoreSdk has been set. trackEvent,
 * setCore and flush each post their work through Dispatcher.MainThread. trackOrQueue either sends
 * at once or appends to pendingEvents. setCore posts flushPending so the backlog goes out in queue
 * order. sendEvent picks the CoreSdk call by whether a value is given, and logs any failure rather
 * than propagating it.
 */
package app.log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class EventTracker {

    // region Static

    public static final Companion companion = new Companion();

    /**
     * Created eagerly; the Companion getter returns this same object.
     */
    public static final EventTracker instance = new EventTracker();

    public static final class Companion {
        public final synchronized EventTracker getInstance() {
            return EventTracker.instance;
        }

        public Companion() {
        }
    }

    // endregion

    // region Pending

    public static final class PendingEvent {

        public final String eventName;
        public final JSONObject payload;
        public final Double value;
        public final String valueCurrency;

        public PendingEvent(String eventName, JSONObject payload, Double value, String valueCurrency) {
            this.eventName = eventName;
            this.payload = payload;
            this.value = value;
            this.valueCurrency = valueCurrency;
        }

        public final String getEventName() {
            return this.eventName;
        }

        public final JSONObject getPayload() {
            return this.payload;
        }

        public final Double getValue() {
            return this.value;
        }

        public final String getValueCurrency() {
            return this.valueCurrency;
        }

    }

    // endregion

    // region Core

    public CoreSdk core;

    /**
     * Within this class it is read and changed only from runnables posted to
     * Dispatcher.MainThread, and it has no lock of its own.
     */
    public final List<PendingEvent> pendingEvents = new ArrayList<>();

    public final CoreSdk getCore() {
        // Warns on every read while unset, so each event tracked before setCore produces a
        // warning.
        if (core == null) {
            Logger.instance.warn("core sdk is not ready");
        }
        return core;
    }

    public final void setCore(CoreSdk core) {
        Logger.instance.debug("core sdk: %s", core);
        this.core = core;
        // The flush is posted rather than run here. If Dispatcher.MainThread runs posts in order,
        // it follows any trackEvent runnables already posted, so those are queued first and sent
        // in order.
        Dispatcher.MainThread.post(() -> EventTracker.flushPending(this));
    }

    // endregion

    // region Track

    public final void trackEvent(String eventName, JSONObject dictionary, Double value, String valueCurrency) {
        Dispatcher.MainThread.post(() -> EventTracker.trackOrQueue(this, eventName, dictionary, value, valueCurrency));
    }

    // region Queueing

    private static void trackOrQueue(EventTracker self, String eventName, JSONObject dictionary, Double value, String valueCurrency) {
        CoreSdk core = self.getCore();
        if (core == null) {
            Logger.instance.debug("log event but core sdk is not ready: %s, %s, %s, %s", eventName, dictionary, value, valueCurrency);
            // The payload object is kept by reference, so changes the caller makes to it later
            // appear when the event is finally sent.
            self.pendingEvents.add(new PendingEvent(eventName, dictionary, value, valueCurrency));
            return;
        }
        self.sendEvent(eventName, dictionary, value, valueCurrency);
    }

    private static void flushPending(EventTracker self) {
        if (self.pendingEvents.isEmpty()) {
            return;
        }

        for (PendingEvent event : self.pendingEvents) {
            // sendEvent catches its own failures, so one failing event does not stop the rest. The
            // list is cleared only after every entry has been tried.
            self.sendEvent(event.getEventName(), event.getPayload(), event.getValue(), event.getValueCurrency());
        }

        self.pendingEvents.clear();
    }

    // endregion

    public final void sendEvent(String eventName, JSONObject dictionary, Double value, String valueCurrency) {
        try {
            // With no value, the event goes out without a value and the currency is not sent. A null
            // dictionary is sent as null.
            if (value == null) {
                CoreSdk core = this.getCore();
                if (core != null) {
                    core.sendMessage(eventName, dictionary != null ? dictionary.toString() : null);
                }

            } else {
                CoreSdk core = this.getCore();
                if (core != null) {
                    core.sendMessageWithValue(eventName, dictionary != null ? dictionary.toString() : null, value, valueCurrency);
                }

            }
        } catch (Throwable t) {
            // Catching Throwable keeps a CoreSdk failure from escaping into the posted runnable.
            Logger.instance.error(t, "log event failed: %s, %s, %s, %s", eventName, dictionary, value, valueCurrency);
        }
    }

    // endregion

    // region Housekeeping

    private static void flushCore(EventTracker self) {
        try {
            CoreSdk core = self.getCore();
            if (core != null) {
                core.flush();
            }
        } catch (Throwable t) {
            Logger.instance.error(t, "flush failed");
        }
    }

    public final void flush() {
        // Posted the same way as trackEvent, and a no-op while no CoreSdk is set, since flushCore
        // skips a null core.
        Dispatcher.MainThread.post(() -> EventTracker.flushCore(this));
    }

    // endregion
}
