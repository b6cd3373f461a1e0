/*
 * Lets JavaScript in a bound WebView call into native code and get replies later. bind installs
 * this object as a JavaScript interface only when DOM storage, JavaScript and database storage are
 * all enabled, and keeps the view for replies. Each of the three JavaScript entry points parses a
 * JSON string, checks the fields it needs and hands the payload to the listener. emit and page
 * also pass an Ack whose reply goes through dispatchResult and postScript, which posts a script to
 * the view's UI thread.
 */
package app.cymenia;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.log.Dispatcher;
import app.log.Logger;
import app.message.Call;
import io.socket.client.Ack;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to page JavaScript as "CymeNiaMobileSDK". Calls go to the listener, and replies return by
 * injecting script into the bound WebView.
 */
public final class JsBridge {
    public static final Companion companion = new Companion(null);
    /**
     * Stays null until a bind succeeds, and listener calls receive it as is, so calls made before
     * binding pass null.
     */
    public WebView webView;
    public BridgeListener listener;

    public JsBridge(BridgeListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @JavascriptInterface
    public final void conversion(String data) {
        if (data == null) {
            Logger.instance.warn("Conversion data is null");
            return;
        }
        // The catch covers both malformed JSON and any exception thrown by onConversion.
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optString returns an empty string for a missing key, so a missing or empty data
            // field ends here without a log.
            if (jsonObject.optString("data").length() == 0) {
                return;
            }
            this.listener.onConversion(this.webView, jsonObject.optString("data"));
        } catch (Exception e) {
            Logger.instance.error(e, "handle conversion failed");
        }
    }

    @JavascriptInterface
    public final void emit(String data) {
        if (data == null) {
            Logger.instance.warn("Emit data is null");
            return;
        }
        final Call call = Call.companion.parse(data);
        // When parse yields null the message is dropped without logging.
        if (call == null) {
            return;
        }
        // Only calls with an id get a callback, and its reply goes back under that same id; calls
        // without an id reach the listener with a null callback and get no reply.
        if (call.id() != null) {
            this.listener.onEmit(this.webView, call.name(), call.args(), new Ack() {
                @Override
                public final void call(Object... argv) {
                    JSONObject packet = (JSONObject) argv[0];
                    dispatchResult(call.id(), packet);
                }
            });
        } else {
            this.listener.onEmit(this.webView, call.name(), call.args(), null);
        }
    }

    public final void dispatchResult(String id, JSONObject json) {
        // With no result, the text null is sent in place of the encoded payload. Base64 keeps the
        // payload ASCII, so it survives the atob of postScript unchanged.
        String encoded = json != null ? Dispatcher.mainThread.encode(json.toString()) : null;
        postScript("__zc.socket.dispatch(" + JSONObject.quote(id) + ", '" + encoded + "')");
    }

    /**
     * JavascriptInterface methods run off the UI thread, so the script is posted to the view. The
     * field is read again inside the runnable because it may change before the runnable runs.
     * Encoding the whole script keeps its quotes from ending the single-quoted atob argument.
     */
    private final void postScript(final String script) {
        View view = this.webView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public final void run() {
                    WebView target = JsBridge.this.webView;
                    if (target != null) {
                        target.loadUrl("javascript: eval(atob('" + Dispatcher.mainThread.encode(script) + "'))");
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public final void page(String data) {
        if (data == null) {
            Logger.instance.warn("Page data is null");
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(data);
            // Both id and data must be non-empty; the id is read again from this object when the
            // reply arrives and tags it in dispatchResult.
            if (jsonObject.optString("id").length() == 0) {
                Logger.instance.warn("Page data id is null or empty");
                return;
            }
            if (jsonObject.optString("data").length() == 0) {
                Logger.instance.warn("Page init data is null");
                return;
            }
            this.listener.onPage(this.webView, jsonObject.optString("data"), new Ack() {
                @Override
                public final void call(Object... argv) {
                    JSONObject result = (JSONObject) argv[0];
                    dispatchResult(jsonObject.optString("id"), result);
                }
            });
        } catch (Exception e) {
            Logger.instance.error(e, "handle page failed");
        }
    }

    public final void bind(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        // Binding stops at the first disabled setting, leaving the webView field and any earlier
        // binding as they were.
        if (!webView.getSettings().getDomStorageEnabled()) {
            Logger.instance.warn("DOM storage is not enabled for the WebView");
            return;
        }
        if (!webView.getSettings().getJavaScriptEnabled()) {
            Logger.instance.warn("JavaScript is not enabled for the WebView");
            return;
        }
        if (!webView.getSettings().getDatabaseEnabled()) {
            Logger.instance.warn("Database storage is not enabled for the WebView");
            return;
        }
        Logger.instance.debug("bind WebView bridge: %s", webView);
        // Removing before adding leaves a single registration under the name when the same view is
        // bound again.
        webView.removeJavascriptInterface("CymeNiaMobileSDK");
        webView.addJavascriptInterface(this, "CymeNiaMobileSDK");
        this.webView = webView;
    }

    public final void unbind() {
        WebView boundView = this.webView;
        if (boundView != null) {
            Logger.instance.debug("unbind WebView: %s", boundView);
            boundView.removeJavascriptInterface("CymeNiaMobileSDK");
        }
    }

    /**
     * onEmit gets a null callback for calls without an id.
     */
    public interface BridgeListener {
        void onConversion(WebView webView, String data) throws JSONException;

        void onEmit(WebView webView, String name, Object args, Ack callback);

        void onPage(WebView webView, String data, Ack callback);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
