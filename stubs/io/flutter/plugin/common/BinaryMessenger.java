// Stand-in for io.flutter.plugin.common.BinaryMessenger of the Flutter embedding (not served on Maven).
// No Dart VM here: a call "from Dart" is handed by sendFromDart to the handler set on that channel, and
// every call the app sends towards Dart is recorded so it can be read back with getSentToDart.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    /** One call the app sent towards Dart: channel name, method name and arguments. */
    public static final class SentCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        SentCall(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + "#" + method + "(" + arguments + ")";
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<SentCall> sentToDart = new ArrayList<>();

    synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    synchronized void send(String channel, String method, Object arguments) {
        sentToDart.add(new SentCall(channel, method, arguments));
    }

    /**
     * Delivers a method call as the Dart side sends it on the named channel. With no handler on
     * that channel the reply is notImplemented (Dart sees MissingPluginException); a
     * RuntimeException thrown by the handler becomes an "error" reply, as in Flutter.
     */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /** The calls the app has sent towards Dart so far, oldest first. */
    public synchronized List<SentCall> getSentToDart() {
        return new ArrayList<>(sentToDart);
    }
}
