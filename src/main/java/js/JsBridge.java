package js;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JavaScript bridges a WebView page talks to. The shared instance holds the
 * interceptors that rewrite JSON a page hands to the SDK before the SDK uses it.
 */
public class JsBridge {

    public static final JsBridge instance = new JsBridge();

    private final List<JsonInterceptor> interceptors = new CopyOnWriteArrayList<>();

    /**
     * An interceptor of the same class as one already held replaces it, so installing a bridge
     * again does not stack the same rewrite.
     */
    public final void addInterceptor(JsonInterceptor interceptor) {
        for (JsonInterceptor held : interceptors) {
            if (held.getClass() == interceptor.getClass()) {
                interceptors.remove(held);
            }
        }
        interceptors.add(interceptor);
    }

    /**
     * Runs json through every interceptor in the order they were added; each gets the previous
     * one's result.
     */
    public final JSONObject intercept(JSONObject json) throws JSONException {
        JSONObject result = json;
        for (JsonInterceptor interceptor : interceptors) {
            result = interceptor.intercept(result);
        }
        return result;
    }

    public interface JsonInterceptor {
        JSONObject intercept(JSONObject json) throws JSONException;
    }
}
