/*
 * Lets a test act as the Dart side of the engine's BinaryMessenger. call turns JSON text into the
 * maps and lists the codec would give and sends it with sendFromDart. It then pumps the main
 * looper through idleUntil until the Reply is done or 15 s pass. Reply records which result
 * callback fired, and sentToDart exposes the calls the app sent the other way.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Plays the Dart side: sends method calls on a channel and runs the main looper until each answer comes. */
public final class Dart {
    /** One answer: a value, an error (code, message) or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because a result may arrive on a background thread while idleUntil polls this
         * flag. Each callback sets it last, after its fields.
         */
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (notImplemented) {
                return "notImplemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    private final BinaryMessenger messenger;

    public Dart(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    /** Sends a call with JSON arguments (an object becomes a HashMap, as Flutter's codec gives it). */
    public Reply call(String channel, String method, String jsonArguments) throws Exception {
        // Wrapping the text in brackets lets JSONArray parse any JSON value, bare strings and
        // numbers included; e.g. "{}" becomes an empty HashMap. Null or empty text sends null
        // arguments.
        Object arguments = jsonArguments == null || jsonArguments.isEmpty() ? null
                : toJava(new JSONArray("[" + jsonArguments + "]").get(0));
        Reply reply = new Reply();
        messenger.sendFromDart(channel, new MethodCall(method, arguments), reply);
        // The timeout result is ignored, so a caller sees done still false when no answer came.
        idleUntil(() -> reply.done, 15000);
        return reply;
    }

    public Reply call(String method, String jsonArguments) throws Exception {
        return call("minevel_flutter", method, jsonArguments);
    }

    /** Runs the main looper (and waits for background work posting to it) until the condition holds. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The looper is idled and the condition checked before the deadline test, so the condition
        // is always tried at least once, even with 0 millis.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The short sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(10);
        }
    }

    public List<BinaryMessenger.SentCall> sentToDart() {
        return messenger.getSentToDart();
    }

    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(o.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(toJava(a.opt(i)));
            }
            return list;
        }
        // JSON null becomes Java null, as Flutter's codec delivers it.
        return json == JSONObject.NULL ? null : json;
    }
}
