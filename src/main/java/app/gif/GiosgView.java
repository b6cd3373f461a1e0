/*
 * Hosts an interactive creative inside a WebView. loadContent fills an HTML template that pulls a
 * remote script, and that page reports back through the JsBridge object registered as "Android".
 * Layout and size reports are posted to Dispatcher.MainThread, where they update the shared
 * element bounds and viewport size that onTouchEvent reads; interaction events update the ready
 * flag, track events or reach the Callback. A 10-second timer armed by loadContent is cancelled by
 * the start event; if it fires, the view records a timeout error and destroys itself. destroy() is
 * routed through scheduleDestroy, which reports onClosed once and tears the WebView down after a
 * delay.
 */
package app.gif;

import app.coordinator.InAppManager;
import app.coordinator.SdkCoordinator;
import app.coordinator.SdkHelper;

import app.inapp.model.Campaign;
import app.inapp.model.CreativeStudio;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.inapp.util.RecommendationBridge;

import app.log.Dispatcher;
import app.log.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;


public final class GiosgView extends WebView {
    /**
     * A click's urlAction type, lowercased, must equal one of these for the click to be recorded;
     * e.g. "Redirect" matches, "download" does not.
     */
    public static final String[] actionTypes = {"opentab", "redirect", "get", "post"};

    public static final Companion Companion = new Companion(null);

    /**
     * Page loaded by loadContent after <host>, <interactionId> and <version> are replaced. It
     * defines window.onGiosgInteractionEvent so the remote script's events reach
     * JsBridge.onGiosgInteractionEvent as JSON text. It also adds setVisibleElementsBoundingBox on
     * the Android object, which forwards element boxes to onElementLayoutChanged. These names must
     * match the JsBridge methods and the "Android" name passed to addJavascriptInterface.
     */
    public static final String htmlTemplate = "<!--CreativeStudio-->\n<!DOCTYPE html>\n<html>\n<head>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1 maximum-scale=1 user-scalable=no\">\n</head>\n<body>\n    <script>\n        window.onGiosgInteractionEvent = (event) => {\n            return new Promise((resolve, reject) => {\n                Android.onGiosgInteractionEvent(JSON.stringify(event));\n                resolve();\n            });\n        };\n        Android.setVisibleElementsBoundingBox = function(event) {\n            console.log(\"setVisibleElementsBoundingBox\", JSON.stringify(event));\n            Android.onElementLayoutChanged(\n                event.id, event.isVisible, event.x, event.y, event.width, event.height\n            );\n        }\n    </script>\n    <script src=\"<host>/id/<interactionId>/live.js?aiq_v=<version>\"></script>\n</body>\n</html>";

    /**
     * Receiver of lifecycle notifications; it may be null, and every use checks for that first.
     */
    public Callback callback;
    /**
     * Posted through requestWindowSize; it asks the page for its inner size, which comes back via
     * JsBridge.onWindowSize.
     */
    public final Runnable windowSizeRunnable;

    /**
     * Parsed host of the current content, which shouldOverrideUrlLoading compares link hosts
     * against.
     */
    public Uri contentUri;

    /**
     * The https base URL of the current load, reported as giosgJsUrl in the timeout extras.
     */
    public String contentUrl;
    /**
     * Set once by scheduleDestroy, so later destroy calls only cancel the pending runnables.
     */
    public boolean destroyed;
    /**
     * Maps element id to its rectangle in page CSS pixels, filled by applyElementLayout.
     */
    public Map elementBounds;

    /**
     * Extra details passed to onClosed; loadContent clears them and only onStartTimeout sets them.
     */
    public Map errorExtras;
    /**
     * When true, onTouchEvent passes every touch to the WebView instead of filtering by element
     * bounds.
     */
    public boolean hasOverlay;

    public Campaign inAppContent;

    /**
     * Error passed to onClosed; cleared by loadContent and set to GIOSG_ERROR_TIMEOUT by
     * onStartTimeout.
     */
    public InAppManager.ErrorCode loadError;
    /**
     * Copied from the loaded Campaign; attached to every tracked event and saved as the last
     * clicked notification.
     */
    public long notificationId;
    public final Paint overlayPaint;
    /**
     * Becomes true on the page's ready event; until then size changes do not request a new window
     * size.
     */
    public boolean ready;
    /**
     * Posted with a 10-second delay by loadContent; cancelled by the start event, by a new load or
     * by destruction.
     */
    public final Runnable timeoutRunnable;
    /**
     * Whether the current gesture began on an element, as decided at ACTION_DOWN.
     */
    public boolean touchActive;
    /**
     * Page inner size in CSS pixels as reported by the page; it is the divisor that maps element
     * rectangles to fractions of the view. It stays zero until the first report.
     */
    public int viewportHeight;
    public int viewportWidth;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * onClosed, onStarted, onReady and onViewChanged are reached through posts to
     * Dispatcher.MainThread, while the custom-view methods come straight from the WebChromeClient.
     * onReady and onViewChanged are optional no-ops.
     */
    public abstract static class Callback {
        public abstract void onClosed(GiosgView view, InAppManager.ErrorCode code, Map extras);

        public abstract void onHideCustomView(GiosgView view);

        public void onReady(GiosgView view) {
            Intrinsics.checkNotNullParameter(view, "view");
        }

        public abstract void onShowCustomView(GiosgView view, View v, WebChromeClient.CustomViewCallback cb);

        public abstract void onStarted(GiosgView view);

        public void onViewChanged(GiosgView view) {
            Intrinsics.checkNotNullParameter(view, "view");
        }
    }

    public final class JsBridge {
        public JsBridge() {
        }

        @JavascriptInterface
        public final void onElementLayoutChanged(final String id, final boolean isVisible, final float x, final float y, final int width, final int height) {
            Intrinsics.checkNotNullParameter(id, "id");
            final GiosgView giosgView = GiosgView.this;
            // Posting keeps elementBounds writes on the same thread as onTouchEvent and onDraw,
            // which read it.
            Dispatcher.MainThread.post(() -> applyElementLayout(isVisible, id, x, y, width, height, giosgView));
        }

        @JavascriptInterface
        public final void onGiosgInteractionEvent(String eventString) {
            Intrinsics.checkNotNullParameter(eventString, "eventString");
            // Failures while parsing or dispatching are logged and never thrown back into
            // JavaScript.
            try {
                JSONObject event = new JSONObject(eventString);
                String interactionId = event.optString("interactionId");
                Campaign inAppContent = GiosgView.this.getInAppContent();
                Object contentInteractionId = null;
                CreativeStudio creativesStudio;
                if (inAppContent != null && (creativesStudio = inAppContent.getCreativeStudio()) != null) {
                    contentInteractionId = creativesStudio.getInteractionId();
                }
                // Events for other content are dropped. optString gives "" for a missing
                // interactionId, and with no content loaded the expected id is null, so such
                // events never match.
                if (!Intrinsics.areEqual(interactionId, contentInteractionId)) {
                    Campaign currentContent = GiosgView.this.getInAppContent();
                    Logger.Companion.debug("giosg event but invalid id: %s, %s", interactionId, currentContent != null ? currentContent.getCreativeStudio() : null);
                    return;
                }
                // The six known types go to their handlers; any other type is only logged.
                String type = event.optString("type");
                if (type != null) {
                    switch (type) {
                        case "interactiondesigner:ready":
                            GiosgView.dispatchReady(GiosgView.this, event);
                            return;
                        case "interactiondesigner:start":
                            GiosgView.dispatchStart(GiosgView.this, event);
                            return;
                        case "interactiondesigner:click":
                            GiosgView.dispatchClick(GiosgView.this, event);
                            return;
                        case "interactiondesigner:formdata":
                            GiosgView.dispatchForm(GiosgView.this, event);
                            return;
                        case "interactiondesigner:exit":
                            GiosgView.dispatchExit(GiosgView.this, event);
                            return;
                        case "interactiondesigner:changeview":
                            GiosgView.dispatchChangeView(GiosgView.this, event);
                            return;
                        default:
                            break;
                    }
                }
                Logger.Companion.debug("giosg event: %s", eventString);
            } catch (Throwable th) {
                Logger.Companion.error(th, "handle giosg event failed: %s", eventString);
            }
        }

        @JavascriptInterface
        public final void onWindowSize(final int width, final int height) {
            final GiosgView giosgView = GiosgView.this;
            Dispatcher.MainThread.post(() -> applyWindowSize(width, height, giosgView));
        }

        public static final void applyElementLayout(boolean isVisible, String id, float x, float y, int width, int height, GiosgView view) {
            Intrinsics.checkNotNullParameter(id, "$id");
            Intrinsics.checkNotNullParameter(view, "this$0");
            if (isVisible) {
                Logger.Companion.debug("element (add): %s, (%f, %f), %dx%d", id, Float.valueOf(x), Float.valueOf(y), Integer.valueOf(width), Integer.valueOf(height));
                // Stored as left/top/right/bottom, e.g. x=10, y=20, width=100, height=50 gives
                // RectF(10, 20, 110, 70). A repeated id replaces its earlier rectangle.
                GiosgView.getElementBounds(view).put(id, new RectF(x, y, width + x, height + y));
            } else {
                Logger.Companion.debug("element (remove): %s, (%f, %f), %dx%d", id, Float.valueOf(x), Float.valueOf(y), Integer.valueOf(width), Integer.valueOf(height));
                // A hidden element stops accepting touches because isTouchOnElement no longer sees
                // its rectangle.
                GiosgView.getElementBounds(view).remove(id);
            }
            // A redraw is requested only when an overlay paint exists, since onDraw returns early
            // without one.
            if (GiosgView.getOverlayPaint(view) != null) {
                view.invalidate();
            }
        }

        public static final void applyWindowSize(int width, int height, GiosgView view) {
            Intrinsics.checkNotNullParameter(view, "this$0");
            Logger.Companion.debug("window size: %dx%d", Integer.valueOf(width), Integer.valueOf(height));
            // These values are the divisors that onDraw and isTouchOnElement use to scale page
            // coordinates.
            GiosgView.setViewportWidth(view, width);
            GiosgView.setViewportHeight(view, height);
        }
    }

    /**
     * Mask bit 2 replaces attrs with null and bit 4 replaces defStyle with 0, so callers can leave
     * out either one.
     */
    public GiosgView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    /**
     * Static accessors used by the bridge, the WebViewClient and posted lambdas; each is a plain
     * field read or write.
     */
    public static final Uri getContentUri(GiosgView giosgView) {
        return giosgView.contentUri;
    }

    public static final Paint getOverlayPaint(GiosgView giosgView) {
        return giosgView.overlayPaint;
    }

    public static final Map getElementBounds(GiosgView giosgView) {
        return giosgView.elementBounds;
    }

    public static final void setViewportWidth(GiosgView giosgView, int width) {
        giosgView.viewportWidth = width;
    }

    public static final void setViewportHeight(GiosgView giosgView, int height) {
        giosgView.viewportHeight = height;
    }

    /**
     * Cancelling before posting collapses a burst of requests, such as several size changes in a
     * row, into one pending JavaScript evaluation.
     */
    private final void requestWindowSize() {
        Dispatcher.MainThread.cancel(this.windowSizeRunnable);
        Dispatcher.MainThread.post(this.windowSizeRunnable);
    }

    public static final void evaluateWindowSize(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        // The page answers by calling JsBridge.onWindowSize with its inner size, so the result
        // comes back through that call and the evaluate callback is null.
        view.evaluateJavascript("javascript:Android.onWindowSize(window.innerWidth, window.innerHeight);", null);
    }

    public static final void dispatchStart(GiosgView giosgView, JSONObject event) {
        giosgView.onStart(event);
    }

    /**
     * The start event, not ready, counts as a successful load. It stops the 10-second timeout,
     * fetches the viewport size again, then posts onStarted.
     */
    public final void onStart(JSONObject event) {
        Logger.Companion.debug("giosg start: %s", event);
        Dispatcher.MainThread.cancel(this.timeoutRunnable);
        requestWindowSize();
        if (this.callback != null) {
            Dispatcher.MainThread.post(() -> notifyStarted(this));
        }
    }

    public static final void notifyStarted(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Callback callback = view.callback;
        if (callback != null) {
            callback.onStarted(view);
        }
    }

    public static final void dispatchChangeView(GiosgView giosgView, JSONObject event) {
        giosgView.onChangeView(event);
    }

    /**
     * A view change inside the creative can change the page layout, so the viewport size is
     * fetched again before onViewChanged is posted.
     */
    public final void onChangeView(JSONObject event) {
        Logger.Companion.debug("giosg change view: %s", event);
        requestWindowSize();
        if (this.callback != null) {
            Dispatcher.MainThread.post(() -> notifyViewChanged(this));
        }
    }

    public static final void notifyViewChanged(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Callback callback = view.callback;
        if (callback != null) {
            callback.onViewChanged(view);
        }
    }

    public static final void dispatchClick(GiosgView giosgView, JSONObject event) {
        giosgView.postClick(event);
    }

    public final void postClick(final JSONObject event) {
        Dispatcher.MainThread.post(() -> handleClick(event, this));
    }

    public static final void handleClick(JSONObject event, GiosgView view) {
        Intrinsics.checkNotNullParameter(event, "$event");
        Intrinsics.checkNotNullParameter(view, "this$0");
        try {
            JSONArray urlActions = event.optJSONArray("urlActions");
            if (urlActions != null && urlActions.length() > 0) {
                int count = urlActions.length();
                for (int i = 0; i < count; i++) {
                    JSONObject urlAction = urlActions.optJSONObject(i);
                    String type;
                    String actionType;
                    if (urlAction != null && (type = urlAction.optString("type")) != null) {
                        actionType = type.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(actionType, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    } else {
                        actionType = null;
                    }
                    Uri targetUri = null;
                    if (urlAction != null) {
                        try {
                            String targetUrl = urlAction.optString("targetUrl");
                            if (targetUrl != null && targetUrl.length() != 0) {
                                targetUri = Uri.parse(targetUrl);
                            }
                        } catch (Throwable th) {
                            Logger.Companion.error(th, "parse target url failed: %s", urlAction);
                        }
                    }
                    // contains compares with equals, and a null actionType never matches.
                    if (targetUri != null && ArraysKt.contains(actionTypes, actionType)) {
                        Logger.Companion.debug("giosg click: %d, %s, %s, %s", Long.valueOf(view.notificationId), targetUri, urlAction, event);
                        try {
                            SdkHelper.saveLastClickNotification(view.getContext(), view.notificationId);
                            view.logEvent("qg_inapp_clicked", MapsKt.mapOf(new Pair("callToActionText", event.optString("elementLabel"))));
                            return;
                        } catch (Throwable th2) {
                            Logger.Companion.error(th2, "handle url override failed: %s", targetUri);
                        }
                    }
                }
            }
        } catch (Throwable th3) {
            Logger.Companion.error(th3, "handle click event failed: %s", event);
        }
        Logger.Companion.debug("giosg click (not handle): %s", event);
    }

    public static final void dispatchForm(GiosgView giosgView, JSONObject event) {
        giosgView.onForm(event);
    }

    /**
     * Records a lead: the current local time in ISO-8601 form with milliseconds and zone offset,
     * the notification id, the last click notification and a qg_inapp_lead_gen event. The XXX
     * pattern writes "Z" for a zero offset, otherwise an offset such as "+02:00". Locale.US keeps
     * the digits ASCII whatever the device locale.
     */
    public final void onForm(JSONObject event) {
        Logger.Companion.debug("giosg form: %s", event);
        Date date = Calendar.getInstance().getTime();
        SdkCoordinator.getInstance(getContext()).saveValue("qg_lead_gen_datetime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date));
        SdkCoordinator.getInstance(getContext()).saveValue("qg_lead_gen_notification_id", this.notificationId);
        SdkHelper.saveLastClickNotification(getContext(), this.notificationId);
        logEvent("qg_inapp_lead_gen", MapsKt.mapOf(new Pair("leadType", "creativeStudio")));
    }

    public static final void dispatchExit(GiosgView giosgView, JSONObject event) {
        giosgView.onExit(event);
    }

    public final void onExit(JSONObject event) {
        Logger.Companion.debug("giosg exit: %s", event);
        // Destruction is posted rather than run on the bridge thread. It goes through
        // scheduleDestroy, so onClosed fires with the current loadError, which is null unless a
        // timeout was recorded.
        Dispatcher.MainThread.post(() -> destroyOnExit(this));
    }

    public static final void destroyOnExit(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        view.destroy();
    }

    public static final void dispatchReady(GiosgView giosgView, JSONObject event) {
        giosgView.onReady(event);
    }

    public final void onReady(JSONObject event) {
        Logger.Companion.debug("giosg ready: %s", event);
        // Readiness is set on the main thread; once ready is true, onSizeChanged starts requesting
        // window sizes.
        Dispatcher.MainThread.post(() -> notifyReady(this));
    }

    public static final void notifyReady(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        view.ready = true;
        Callback callback = view.callback;
        if (callback != null) {
            callback.onReady(view);
        }
    }

    /**
     * Runs when no start event arrived within 10 seconds of loadContent. It records
     * GIOSG_ERROR_TIMEOUT and the script base URL (an empty string if none) before destroy, so the
     * onClosed that destroy triggers reports them.
     */
    public static final void onStartTimeout(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Campaign inAppContent = view.inAppContent;
        Logger.Companion.debug("giosg start timeout: %s, %s", view.contentUrl, inAppContent != null ? inAppContent.getCreativeStudio() : null);
        view.loadError = InAppManager.ErrorCode.GIOSG_ERROR_TIMEOUT;
        String url = view.contentUrl;
        if (url == null) {
            url = "";
        }
        view.errorExtras = MapsKt.mapOf(new Pair("giosgJsUrl", url));
        view.destroy();
    }

    public static final void handleRecommendationClick(GiosgView giosgView, Uri uri) {
        giosgView.logRecommendationClick(uri);
    }

    /**
     * Tracks a recommendation click only when all four recommendation query parameters are present
     * and non-empty. trackRecommendationClick takes them in scenario, model, product, rec order.
     * If any one is missing, the link counts as ordinary and is only logged.
     */
    public final void logRecommendationClick(Uri uri) {
        try {
            String productId = uri.getQueryParameter("MinevelSdkProductId");
            String recId = uri.getQueryParameter("MinevelSdkRecId");
            String scenarioId = uri.getQueryParameter("MinevelSdkScenarioId");
            String modelId = uri.getQueryParameter("MinevelSdkModelId");
            if (productId != null && productId.length() != 0 && recId != null && recId.length() != 0 && scenarioId != null && scenarioId.length() != 0 && modelId != null && modelId.length() != 0) {
                Logger.Companion.debug("log recommendation click: %s, %s, %s, %s", productId, recId, scenarioId, modelId);
                SdkCoordinator.getInstance(getContext()).trackRecommendationClick(scenarioId, modelId, productId, recId);
                return;
            }
            Logger.Companion.debug("not recommendation click: %s, %s, %s, %s", productId, recId, scenarioId, modelId);
        } catch (Throwable th) {
            Logger.Companion.error(th, "log recommendation click failed: %s", uri);
        }
    }

    /**
     * Builds metadata from notificationId plus each map entry. Keys and values are cast to String,
     * so a non-String value throws inside the try and is logged like any other tracking failure. A
     * null map adds only notificationId.
     */
    public final void logEvent(String eventName, Map map) {
        try {
            SdkCoordinator coordinator = SdkCoordinator.getInstance(getContext());
            JSONObject eventMetaData = new JSONObject();
            eventMetaData.put("notificationId", this.notificationId);
            if (map != null) {
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    eventMetaData.put((String) entry.getKey(), (String) entry.getValue());
                }
            }
            coordinator.trackEvent(eventName, eventMetaData);
        } catch (Throwable th) {
            Logger.Companion.error(th, "log event failed: %s, %s", eventName, map);
        }
    }

    public final Callback getCallback() {
        return this.callback;
    }

    public final Campaign getInAppContent() {
        return this.inAppContent;
    }

    public final boolean getHasOverlay() {
        return this.hasOverlay;
    }

    public final void setHasOverlay(boolean hasOverlay) {
        this.hasOverlay = hasOverlay;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns false without loading when the campaign has no CreativeStudio, when
     * Campaign.isSameContent judges it already loaded, or when the host fails to parse. Otherwise
     * it cancels pending work, stores the new campaign, arms the start timeout and loads the
     * filled template with baseUrl as the document base, so relative URLs in the page resolve
     * against it.
     */
    public final boolean loadContent(Campaign newInAppContent, String host) throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter(newInAppContent, "newInAppContent");
        Intrinsics.checkNotNullParameter(host, "host");
        CreativeStudio creativesStudio = newInAppContent.getCreativeStudio();
        if (creativesStudio == null) {
            Logger.Companion.debug("load but invalid: %s, %s, %s", Long.valueOf(this.notificationId), host, this);
            return false;
        }
        if (Campaign.isSameContent(newInAppContent, this.inAppContent)) {
            Logger.Companion.debug("load but loaded: %s, %s, %s, %s", Long.valueOf(this.notificationId), creativesStudio, host, this);
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(host);
        } catch (Throwable th) {
            Logger.Companion.error(th, "load but invalid host: %s, %s, %s, %s", Long.valueOf(this.notificationId), creativesStudio, host, this);
            return false;
        }
        this.contentUri = uri;
        // Runnables left pending by a previous load are cancelled so they cannot act on the new
        // content.
        Dispatcher.MainThread.cancel(this.windowSizeRunnable);
        Dispatcher.MainThread.cancel(this.timeoutRunnable);
        String baseUrl = host;
        if (!host.startsWith("https://")) {
            baseUrl = host.startsWith("http://") ? host.replace("http://", "https://") : "https://".concat(host);
        }
        // UTF-8 is always available, so the declared UnsupportedEncodingException does not arise
        // here. Worked example: version "1.0 (beta)" encodes to "1.0+%28beta%29", and the next
        // line turns it into "1.0%20(beta)".
        String encoded = URLEncoder.encode(creativesStudio.getVersion(), StandardCharsets.UTF_8.name());
        Intrinsics.checkNotNullExpressionValue(encoded, "encode(creativeStudio.ve\u2026ardCharsets.UTF_8.name())");
        // turn form encoding into encodeURIComponent-style escaping
        String encodedVersion = encoded.replace("+", "%20").replace("%21", "!").replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        long contentNotificationId = newInAppContent.getNotificationId();
        String version = creativesStudio.getVersion();
        Logger.Companion.debug("load: %s, %s, %s -> %s, %s -> %s, %s", Long.valueOf(contentNotificationId), creativesStudio, host, baseUrl, version, encodedVersion, this);
        // loadError and errorExtras are cleared so that an earlier timeout is not reported for
        // this content.
        this.inAppContent = newInAppContent;
        this.notificationId = newInAppContent.getNotificationId();
        this.loadError = null;
        this.errorExtras = null;
        this.contentUrl = baseUrl;
        // The timer is armed before loading, so a page that never reports still reaches
        // onStartTimeout.
        Dispatcher.MainThread.postDelayed(10000L, this.timeoutRunnable);
        loadDataWithBaseURL(baseUrl, htmlTemplate.replace("<host>", baseUrl).replace("<interactionId>", creativesStudio.getInteractionId()).replace("<version>", encodedVersion), "text/html; charset=utf-8", "UTF-8", null);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Paint overlayPaint = this.overlayPaint;
        if (overlayPaint == null) {
            return;
        }
        // Each page rectangle is scaled by view size over viewport size; e.g. a page 400 wide in a
        // 1200-pixel view triples every x coordinate.
        Iterator it = this.elementBounds.values().iterator();
        while (it.hasNext()) {
            RectF rectF = (RectF) it.next();
            float left = (rectF.left / this.viewportWidth) * getWidth();
            float top = (rectF.top / this.viewportHeight) * getHeight();
            float right = (rectF.right / this.viewportWidth) * getWidth();
            float bottom = (rectF.bottom / this.viewportHeight) * getHeight();
            canvas.drawRect(left, top, right, bottom, overlayPaint);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Logger.Companion.debug("onSizeChanged: %dx%d, %b", Integer.valueOf(width), Integer.valueOf(height), Boolean.valueOf(this.ready));
        // A resized view changes the page's inner size, so after ready the viewport is fetched
        // again; earlier sizes are covered by the request made on the start event.
        if (this.ready) {
            requestWindowSize();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false at ACTION_DOWN declines the gesture, so Android delivers it to views
        // behind this one and the rest of that gesture never arrives here.
        if (this.hasOverlay) {
            return super.onTouchEvent(event);
        }
        // without an overlay, only gestures that begin on a visible element are handled
        Integer actionInt = event != null ? Integer.valueOf(event.getAction()) : null;
        // The decision is made once at ACTION_DOWN. Later moves in the same gesture reach the
        // WebView only if the gesture began on an element.
        if (actionInt != null && actionInt.intValue() == MotionEvent.ACTION_DOWN) {
            this.touchActive = isTouchOnElement(event);
        } else if ((actionInt != null && actionInt.intValue() == MotionEvent.ACTION_UP) || (actionInt != null && actionInt.intValue() == MotionEvent.ACTION_CANCEL)) {
            if (this.touchActive) {
                this.touchActive = false;
                return super.onTouchEvent(event);
            }
        }
        if (this.touchActive) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.Companion.debug("detached: %s, %s", getContext(), this);
        Context context = getContext();
        // When the view was built on a MutableContextWrapper, its base is switched to the
        // application context on detach, so the detached view no longer refers to the earlier
        // base, such as an Activity.
        MutableContextWrapper wrapper = context instanceof MutableContextWrapper ? (MutableContextWrapper) context : null;
        if (wrapper == null) {
            return;
        }
        wrapper.setBaseContext(getContext().getApplicationContext());
    }

    @Override
    public void destroy() {
        // Every destroy() call, including those from onExit and the timeout, goes through
        // scheduleDestroy and reports onClosed; the actual WebView teardown is destroyWebView.
        scheduleDestroy(true);
    }

    private void destroyWebView() {
        super.destroy();
    }

    /**
     * Final teardown step, run 3 seconds after onClosed; exceptions from the WebView's own destroy
     * are logged and swallowed.
     */
    public static final void performDestroy(GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        try {
            Logger.Companion.debug("destroy: %s", view);
            view.destroyWebView();
        } catch (Throwable th) {
            Logger.Companion.error(th, "destroy failed: %s", view);
        }
    }

    /**
     * Pending runnables are cancelled even on repeat calls, so a stray size request or timeout
     * cannot run once teardown has begun. The destroyed flag limits teardown to one run: a second
     * call returns early and sends no second onClosed. notifyClosed false skips onClosed but still
     * tears down.
     */
    public final void scheduleDestroy(boolean notifyClosed) {
        Dispatcher.Scheduler scheduler = Dispatcher.MainThread;
        scheduler.cancel(this.windowSizeRunnable);
        scheduler.cancel(this.timeoutRunnable);
        if (this.destroyed) {
            Logger.Companion.debug("destroy but already destroyed: %s", this);
            return;
        }
        Logger.Companion.debug("arrange destroy: %b, %s", Boolean.valueOf(notifyClosed), this);
        this.destroyed = true;
        scheduler.post(() -> finishDestroy(notifyClosed, this));
    }

    /**
     * Compares touch and rectangle as fractions of their own spaces: the touch over view size, the
     * rectangle over page viewport size. E.g. a 1080x1920 view showing a 360x640 page: touch (540,
     * 960) gives (0.5, 0.5), and rectangle (100, 200, 260, 400) gives (0.278, 0.3125, 0.722,
     * 0.625), so it matches. Edges count as inside.
     */
    public final boolean isTouchOnElement(MotionEvent event) {
        float rx = event.getX() / getWidth();
        float ry = event.getY() / getHeight();
        Iterator it = this.elementBounds.values().iterator();
        while (it.hasNext()) {
            RectF rectF = (RectF) it.next();
            float clientRectLeft = rectF.left / this.viewportWidth;
            float clientRectTop = rectF.top / this.viewportHeight;
            float clientRectRight = rectF.right / this.viewportWidth;
            float clientRectBottom = rectF.bottom / this.viewportHeight;
            if (clientRectLeft <= rx && rx <= clientRectRight && clientRectTop <= ry && ry <= clientRectBottom) {
                Logger.Companion.debug("touch: %.2f, %.2f, [%.2f,%.2f,%.2f,%.2f], %.2fx%.2f, %dx%d", Float.valueOf(rx), Float.valueOf(ry), Float.valueOf(clientRectLeft), Float.valueOf(clientRectTop), Float.valueOf(clientRectRight), Float.valueOf(clientRectBottom), Float.valueOf(event.getX()), Float.valueOf(event.getY()), Integer.valueOf(getWidth()), Integer.valueOf(getHeight()));
                return true;
            }
        }
        Logger.Companion.debug("touch (ignore): %.2f, %.2f, %.2fx%.2f, %dx%d", Float.valueOf(rx), Float.valueOf(ry), Float.valueOf(event.getX()), Float.valueOf(event.getY()), Integer.valueOf(getWidth()), Integer.valueOf(getHeight()));
        return false;
    }

    /**
     * Runs on a later main-thread turn than scheduleDestroy. It reports the close with the
     * recorded error and extras, both null after a normal exit, then schedules the WebView
     * teardown 3 seconds later.
     */
    public static final void finishDestroy(boolean notifyClosed, GiosgView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        if (notifyClosed) {
            Callback callback = view.callback;
            if (callback != null) {
                callback.onClosed(view, view.loadError, view.errorExtras);
            }
        }
        Dispatcher.MainThread.postDelayed(3000L, () -> performDestroy(view));
    }

    public GiosgView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        this.elementBounds = new LinkedHashMap();
        this.overlayPaint = null;
        // Each runnable is created once so that Dispatcher.cancel can find the same instance that
        // was posted earlier.
        this.windowSizeRunnable = () -> evaluateWindowSize(this);
        this.timeoutRunnable = () -> onStartTimeout(this);
        Logger.Companion.debug("init: %s", this);
        // Colour 0 is fully transparent, so the view shows what lies behind it outside the
        // creative's own pixels.
        setBackgroundColor(0);
        // clearCache(true) also clears disk files, so cached resources from earlier pages are not
        // reused.
        clearCache(true);
        WebSettings settings = getSettings();
        // JavaScript runs the template and its bridge calls; DOM storage gives the remote script
        // localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Zoom is off, matching user-scalable=no in the template, so the page viewport keeps a
        // fixed ratio to the view, which the touch mapping depends on.
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The name "Android" must match the object the template script calls.
        addJavascriptInterface(new JsBridge(), "Android");
        RecommendationBridge.instance.attachBridge(this);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.Companion.debug("onPageStarted: %s", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.Companion.debug("onPageFinished: %s", url);
                if (view != null) {
                    // The recommendation bridge is injected again after every finished page load.
                    RecommendationBridge.instance.injectBridge(view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host;
                String contentHost;
                if (url != null) {
                    Uri targetUri = Uri.parse(url);
                    try {
                        host = Uri.parse(url).getHost();
                    } catch (Throwable th) {
                        Logger.Companion.error(th, "parse url failed: %s", url);
                        host = null;
                    }
                    if (host != null) {
                        Uri contentUri = GiosgView.getContentUri(GiosgView.this);
                        if (contentUri != null) {
                            contentHost = contentUri.getHost();
                        } else {
                            contentHost = null;
                        }
                        // links to other hosts open outside the in-app view
                        if (!Intrinsics.areEqual(host, contentHost)) {
                            GiosgView.handleRecommendationClick(GiosgView.this, targetUri);
                            Uri redirectUri = GiosgView.this.stripRecommendationParams(targetUri);
                            Logger.Companion.debug("shouldOverrideUrlLoading (redirect): %s (%s)", redirectUri, targetUri);
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                // Starting an activity from a context that is not an Activity
                                // requires FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(redirectUri);
                                context.startActivity(intent);
                                return true;
                            } catch (Throwable th2) {
                                // When no activity can open the link, the failure is logged and
                                // the link is still consumed.
                                Logger.Companion.error(th2, "redirect failed");
                                return true;
                            }
                        }
                    }
                    Logger.Companion.debug("shouldOverrideUrlLoading (ignore): %s", url);
                } else {
                    Logger.Companion.debug("shouldOverrideUrlLoading (ignore)");
                }
                return true;
            }
        });
        // Full-screen custom views, such as video, are handed to the callback to show and hide;
        // console messages from the page are dropped.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }

            @Override
            public void onHideCustomView() {
                Callback callback = GiosgView.this.getCallback();
                if (callback != null) {
                    callback.onHideCustomView(GiosgView.this);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                Callback giosgCallback = GiosgView.this.getCallback();
                if (giosgCallback != null) {
                    giosgCallback.onShowCustomView(GiosgView.this, view, callback);
                }
            }
        });
    }

    /**
     * Rebuilds the query, keeping every parameter except the four recommendation ones.
     * getQueryParameter returns only the first value of a repeated name, so "a=1&a=2" becomes
     * "a=1". On any failure the original uri is returned, so the link still opens.
     */
    public final Uri stripRecommendationParams(Uri uri) {
        try {
            List recommendationParams = CollectionsKt.listOf(new String[]{"MinevelSdkProductId", "MinevelSdkRecId", "MinevelSdkScenarioId", "MinevelSdkModelId"});
            Set queryParameterNames = uri.getQueryParameterNames();
            Uri.Builder builder = uri.buildUpon().clearQuery();
            Iterator it = queryParameterNames.iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                if (!recommendationParams.contains(name)) {
                    builder.appendQueryParameter(name, uri.getQueryParameter(name));
                }
            }
            Uri newUri = builder.build();
            Logger.Companion.debug("remove recommendation parameters: %s -> %s", uri, newUri);
            Intrinsics.checkNotNullExpressionValue(newUri, "newUri");
            return newUri;
        } catch (Throwable th) {
            Logger.Companion.error(th, "remove recommendation parameters failed: %s", uri);
            return uri;
        }
    }
}
