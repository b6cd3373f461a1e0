/*
 * Renders a campaign creative in one of three bundled HTML layouts, chosen by the template's size.
 * load records the campaign and clears pageFinished. When the page finishes, the client sets the
 * flag and, if a creative is present, calls the page's setUpCreative with the creative and its
 * config. Script errors in that call go to the "Android" bridge's onSetupCreativeFailed.
 * InAppLayout reads getInAppContent and getOnPageFinished to decide whether to reuse this view. On
 * detach, the wrapped context goes back to the application context.
 */
package app.gif;

import app.inapp.model.Campaign;
import app.inapp.model.CreativeContent;
import app.inapp.model.CreativeTemplate;
import app.log.Dispatcher;
import app.log.Logger;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class InAppWebView2 extends WebView {

    /**
     * Set only by load when a creative is present. It feeds the script injection and the reuse
     * check in InAppLayout.
     */
    public Campaign inAppContent;

    /**
     * False from load until the page finishes; set even when nothing is injected.
     */
    public boolean pageFinished;

    public static final class ConsoleClient extends WebChromeClient {

        /**
         * Sends page console output to the debug log.
         */
        @Override
        public void onConsoleMessage(final String message, final int lineNumber, final String sourceId) {
            Logger.Companion.debug("[Console] %s: %d, %s",
                    message,
                    lineNumber,
                    sourceId
            );
        }
    }

    public InAppWebView2(
        final Context context,
        final AttributeSet attrs,
        final int defStyle
    ) {
        super(context, attrs, defStyle);

        // Colour 0 is fully transparent, so the layout's backdrop shows through the page.
        this.setBackgroundColor(0);

        this.clearCache(true);

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setSupportZoom(false);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setDisplayZoomControls(false);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(
                final WebView view,
                final String url
            ) {
                InAppWebView2.this.pageFinished = true;

                final Campaign inAppContent = InAppWebView2.this.getInAppContent();
                if (null != inAppContent) {
                    final CreativeContent creative = inAppContent.getCreative();
                    if (null != creative) {
                        // The encoded creative goes inside a double-quoted script string. The
                        // config is placed as a script literal, and "android" is passed as the
                        // platform.
                        final String payload = Dispatcher.MainThread.encode(
                            creative.toJsonObject().toString()
                        );

                        // Hand the creative to the page and report script errors back through the bridge.

                        if (null != view) {
                            view.loadUrl(
                                "javascript:\n" +
                                "                        try {\n" +
                                "                            setUpCreative(\"" + payload

                                        + "\", " + toScriptLiteral(inAppContent.getCreativeConfig()) + ", \"android\");\n" +
                                "                        } catch (e) {\n" +
                                "                            Android.onSetupCreativeFailed(e.name, e.message);\n" +
                                "                        }"
                            );
                        }
                    }
                }
            }
        });

        this.setWebChromeClient(new ConsoleClient());
    }

    /**
     * A campaign with no creative leaves the view untouched. Otherwise size "small" loads
     * layout_small and "large" loads layout_large. "medium", a null size or anything else, such as
     * "xl", loads layout_medium.
     */
    public final void load(
        final Campaign inAppContent
    ) {
        final CreativeContent creative = inAppContent.getCreative();
        if (null == creative) {
            return;
        }

        Logger.Companion.debug("load: %s", inAppContent);

        this.inAppContent = inAppContent;

        this.pageFinished = false;

        final CreativeTemplate template = inAppContent.getCreative().getTemplate();

        final String size = (null == template) ? null : template.getSize();

        String page;

        switch ((null == size) ? "" : size) {
            case "small":
                page = "layout_small";

                break;

            default:
            case "medium":
                page = "layout_medium";

                break;

            case "large":
                page = "layout_large";

                break;
        }

        this.loadUrl("file:///android_asset/" + page + ".html");
    }

    @Override
    public void destroy() {
        super.destroy();

        Logger.Companion.debug("destroy");
    }

    public final Campaign getInAppContent() {
        return this.inAppContent;
    }

    private static String toScriptLiteral(final Object value) {
        if (null == value) {
            return "null";
        }

        try {
            final Object parsed = new JSONTokener(String.valueOf(value)).nextValue();
            final String literal = (parsed instanceof String) ?
                    JSONObject.quote((String) parsed) : String.valueOf(parsed);

            return literal.replace("%", "\\u0025");
        } catch (JSONException e) {
            Logger.Companion.warn(e, "Failed to parse creative config");

            return "null";
        }
    }

    public final boolean getOnPageFinished() {
        return this.pageFinished;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.Companion.debug("detached: %s", this.getContext());

        final Context context = this.getContext();
        final MutableContextWrapper wrapper = (context instanceof MutableContextWrapper) ?
                (MutableContextWrapper) context : null;
        if (null == wrapper) {
            return;
        }

        // Paired with InAppLayout.onAttachedToWindow, which set the wrapper to that layout's
        // context. A detached view drops that context here.
        wrapper.setBaseContext(this.getContext().getApplicationContext());
    }
}
