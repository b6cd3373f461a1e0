/*
 * Turns app foreground and background changes into visibility events for the EventBatcher, but
 * only while data collection is enabled. Going to the background also flushes the batcher. Turning
 * collection on replays the current app state at once; turning it off queues a socket disconnect
 * on the main thread instead.
 */
package app.cymenia;

import app.log.Dispatcher;
import app.log.HandlerRegistry;
import app.log.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class SocketLifecycleObserver extends HandlerRegistry.LifecycleListener {
    public final EventBatcher behaviorLogger;
    public boolean dataCollectionEnabled;
    public final Runnable disconnectTask;
    public final SocketClient socketClient;

    public SocketLifecycleObserver(SocketClient socketClient, EventBatcher behaviorLogger) {
        Intrinsics.checkNotNullParameter(socketClient, "socketClient");
        Intrinsics.checkNotNullParameter(behaviorLogger, "behaviorLogger");
        this.socketClient = socketClient;
        this.behaviorLogger = behaviorLogger;
        this.disconnectTask = new Runnable() {
            @Override
            public final void run() {
                Logger.instance.debug("disconnect");
                SocketLifecycleObserver.this.socketClient.disconnect();
            }
        };
    }

    @Override
    public void onStateChanged(HandlerRegistry.AppState oldState, HandlerRegistry.AppState newState) {
        Intrinsics.checkNotNullParameter(oldState, "oldState");
        Intrinsics.checkNotNullParameter(newState, "newState");
        // Repeated reports of the same state are ignored, so one transition records one visibility
        // event.
        if (newState == oldState) {
            return;
        }
        onAppStateChanged(newState);
    }

    public final void onAppStateChanged(HandlerRegistry.AppState appState) {
        if (appState == null || !this.dataCollectionEnabled) {
            return;
        }
        // Any state other than FOREGROUND is handled as background.
        if (appState == HandlerRegistry.AppState.FOREGROUND) {
            Logger.instance.debug("APP foreground");
            this.behaviorLogger.recordVisibility(VisibilityState.VISIBLE);
            return;
        }
        Logger.instance.debug("APP background");
        this.behaviorLogger.recordVisibility(VisibilityState.HIDDEN);
        this.behaviorLogger.flush();
    }

    public final void setDataCollectionEnabled(boolean enabled) {
        Logger.instance.debug("onDataCollectionEnabled: %b", enabled);
        this.dataCollectionEnabled = enabled;
        if (enabled) {
            // The current state is replayed because changes that arrived while collection was off
            // were dropped.
            onAppStateChanged(HandlerRegistry.getInstance().getState());
            return;
        }
        Dispatcher.MainThread mainThread = Dispatcher.mainThread;
        // Cancelling first keeps at most one disconnect queued when collection is switched off
        // several times.
        mainThread.cancel(this.disconnectTask);
        mainThread.post(this.disconnectTask);
    }
}
