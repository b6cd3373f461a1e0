/*
 * Configures a WebView for campaign HTML with JavaScript and DOM storage enabled and zoom
 * disabled, and records which campaign it holds and whether its page finished so InAppView can
 * decide whether to reuse it. loadContent installs a client that, once the page finishes, injects
 * a viewport tag and a click-forwarding script and then runs the caller's callback. Destruction is
 * deferred: the first destroy call marks the view and posts to the main thread, which then
 * schedules the real WebView destroy after DELAYED_DESTROY; later calls are only logged.
 */
package app.gif;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.log.Dispatcher;
import app.log.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.inapp.model.Campaign;

import app.R;

public final class InAppWebView extends WebView {
    public static final Companion Companion = new Companion(null);
    /**
     * Delay passed to the main-thread dispatcher before the real WebView destroy runs.
     */
    private static final long DELAYED_DESTROY = 3000;
    public boolean destroyed;
    public Campaign inAppContent;
    public boolean pageFinished;

    // Constructor with default arguments: bits in mask select which arguments take their default.
    public InAppWebView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // For example, InAppView passes mask 6, which sets bits 2 and 4, so attributeSet becomes
        // null and defStyleAttr becomes 0.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public InAppWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setId(R.id.webView);
        setLongClickable(true);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        setOnLongClickListener(view -> true);
        // A colour of 0 is fully transparent, so the overlay behind shows through wherever the
        // page has no background.
        setBackgroundColor(0);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
    }

    public static final void scheduleDestroy(InAppWebView webView) {
        Dispatcher.mainThread.postDelayed(DELAYED_DESTROY, () -> destroyWebView(webView));
    }

    /**
     * Any error from the platform destroy is logged rather than rethrown, because this runs inside
     * a posted task.
     */
    public static final void destroyWebView(InAppWebView inAppWebView) {
        try {
            Logger.instance.debug("destroy: %s", inAppWebView);
            inAppWebView.superDestroy();
        } catch (Throwable e) {
            Logger.instance.error(e, "destroy failed: %s", inAppWebView);
        }
    }

    @Override
    public void destroy() {
        // The flag makes destroy idempotent, so the deferred platform destroy is scheduled only
        // once.
        if (this.destroyed) {
            Logger.instance.debug("destroy but already destroyed: %s", this);
            return;
        }
        Logger.instance.debug("arrange destroy: %s", this);
        this.destroyed = true;
        Dispatcher.mainThread.post(() -> scheduleDestroy(this));
    }

    public final Campaign getInAppContent() {
        return this.inAppContent;
    }

    public final boolean getOnPageFinished() {
        return this.pageFinished;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.instance.debug("detached: %s, %s", getContext(), this);


        // After detaching, the wrapper's base is reset to the application context so the WebView
        // stops holding the screen it was shown in; InAppView swaps its own context back in after
        // attaching.
        Context context = getContext();
        MutableContextWrapper mutableContextWrapper = context instanceof MutableContextWrapper ? (MutableContextWrapper) context : null;
        if (mutableContextWrapper != null) {
            mutableContextWrapper.setBaseContext(getContext().getApplicationContext());
        }
    }

    public final void loadContent(final Campaign campaign, final Runnable onPageFinishedRunnable) {
        Logger.instance.debug("load: %s, %s", campaign, this);
        // Content and the finished flag are reset before loading, so a reuse check during loading
        // sees the new campaign with an unfinished page.
        this.inAppContent = campaign;
        this.pageFinished = false;
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient() {
            // Sets the finished flag, injects a viewport meta tag at 0.95 scale with user scaling
            // off, and adds a document click handler. The handler cancels the default action and
            // passes the clicked element's aiq-deeplink, aiq-event-name, aiq-close and
            // aiq-close-kill attributes to aiqMobileSdk.sendData. The callback runs last.
            public void onPageFinished(WebView view, String url) {
                pageFinished = true;
                InAppWebView.this.loadUrl("javascript:var meta = document.createElement('meta');meta.setAttribute('name', 'viewport');meta.setAttribute('content', 'width=device-width, initial-scale=0.95, maximum-scale=0.95, user-scalable=no');document.getElementsByTagName('head')[0].appendChild(meta);");
                InAppWebView.this.loadUrl("javascript:document.addEventListener('click',function(e) {e.preventDefault();var target = e.target || e.srcElement;var dl = \"\";if (target.hasAttribute(\"aiq-deeplink\")) {dl = target.getAttribute('aiq-deeplink');}var close = target.hasAttribute(\"aiq-close\");var closePermanent = target.hasAttribute('aiq-close-kill');var eventName = \"\";if (target.hasAttribute(\"aiq-event-name\")) {eventName = target.getAttribute(\"aiq-event-name\");}aiqMobileSdk.sendData(dl, eventName, close, closePermanent);},false);");
                onPageFinishedRunnable.run();
            }
        });
        // The HTML is loaded as data with a fixed https base URL, so relative references in the
        // page resolve against that origin.
        loadDataWithBaseURL("https://google.com", campaign.getHtml(), "text/html", "UTF-8", "");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Lets the static destroyWebView reach the platform destroy, bypassing the deferring override
     * above.
     */
    private void superDestroy() {
        super.destroy();
    }
}
