/*
 * Lets page JavaScript in a WebView request ads and report ad events through the provider returned
 * by MinevelSdk.shared.getRmn(). Each request method takes a promise id from the page and starts
 * an asynchronous provider call with an SdkDelegate. That delegate posts to the main thread, where
 * it calls window.rmnMobileSdk.resolve… or reject… with the same id so the page can settle its
 * promise. The three log methods pass click, impression and sales data to the AdManager of a
 * SponsoredAdsBridge provider and send nothing back to the page. The Context and WebView are held
 * only weakly, and Installer binds a fresh bridge under the name rmnMobileSdk.
 */
package ads.bridge;

import ads.AdsProvider;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import js.JsBridge;

import app.log.Dispatcher;
import app.log.Logger;

import ads.model.CartProduct;
import ads.model.PostBannerAdsResponse;
import ads.model.PostProductAdsResponse;
import ads.model.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import minevel.core.ErrorCode;
import minevel.core.MinevelSdk;
import minevel.core.SdkDelegate;

public final class RmnWebBridge extends JsBridge {
    /**
     * Holds the application context, not the WebView's own context, weakly; once it is collected,
     * requireContext returns null and the log methods do nothing.
     */
    public final WeakReference appContext;
    /**
     * Once the WebView is collected, the reply step of every pending delegate finds null and
     * returns without calling JavaScript.
     */
    public final WeakReference webViewRef;
    public final UserAgentInterceptor userAgentInterceptor;
    /**
     * Shared entry point for binding a bridge to a WebView; see Installer.install.
     */
    public static final RmnWebBridge.Installer instance = new RmnWebBridge.Installer();

    public RmnWebBridge(WebView webView) {
        this.appContext = new WeakReference(webView.getContext().getApplicationContext());
        this.webViewRef = new WeakReference(webView);
        this.userAgentInterceptor = new UserAgentInterceptor();
        // Each construction, and so each install call, adds one more interceptor to the shared
        // JsBridge.instance; this class never removes it.
        JsBridge.instance.addInterceptor(this.userAgentInterceptor);
    }

    /**
     * Logs and returns null instead of throwing when the context is gone, so every caller must
     * null-check the result.
     */
    private final Context requireContext() {
        Context context = (Context) this.appContext.get();
        if (context == null) {
            Logger.instance.info("Context does not existed");
        }

        return context;
    }

    /**
     * Follows the same contract as requireContext: null means the WebView was collected, and the
     * reply steps then drop their result.
     */
    private final WebView requireWebView() {
        WebView webView = (WebView) this.webViewRef.get();
        if (webView == null) {
            Logger.instance.info("WebView does not existed");
        }

        return webView;
    }

    /**
     * Decodes the base64 text into a JSON array and builds one Product per object, filling only
     * its id and its category path. For example, "Home > Kitchen > Pans" becomes [Home, Kitchen,
     * Pans], with each part trimmed. An entry that fails is logged by its index and skipped, while
     * text that is not a JSON array yields an empty list.
     */
    public final List parseProducts(String base64ProductJsonArray) {
        List productArray = new ArrayList();
        // Decoding sits outside both try blocks, so an exception thrown here reaches the caller
        // instead of producing an empty list.
        String arrayString = Dispatcher.MainThread.decodeBase64(base64ProductJsonArray);

        try {
            JSONArray jsonArray = new JSONArray(arrayString);
            int count = jsonArray.length();

            for (int i = 0; i < count; ++i) {
                try {
                    // optJSONObject gives null for an entry that is not an object; the next line
                    // then throws, and the inner catch skips that entry so later entries still
                    // parse.
                    JSONObject obj = jsonArray.optJSONObject(i);
                    String id = obj.optString("id");
                    String rawCategory = obj.optString("category");
                    // Splitting on ">" keeps empty parts: an empty category gives one empty
                    // string, and "A>>B" gives A, an empty string, and B.
                    Iterable categories = StringsKt.split(rawCategory, new String[]{">"}, false, 0);
                    ArrayList categoryList = new ArrayList(CollectionsKt.collectionSizeOrDefault(categories, 10));

                    for (String it : (Iterable<String>) categories) {
                        categoryList.add(StringsKt.trim((CharSequence) it).toString());
                    }

                    // the mask 1006 leaves every argument but id and category at its default
                    productArray.add(new Product(
                            id,
                            null,
                            null,
                            null,
                            categoryList,
                            0.0F,
                            0.0F,
                            null,
                            null, null, 1006,
                            null
                    ));
                } catch (Throwable e) {
                    Logger.instance.info("convert to product failed: %d", i);
                }
            }
        } catch (Throwable e) {
            // Reached when the text does not parse as a JSON array; no product has been added by
            // then, so the returned list is empty.
            Logger.instance.info("convert to products failed: %s", arrayString);
        }
        return productArray;
    }

    /**
     * Asks the provider for numOfAds banners for placementId; the page later receives
     * rejectGetBanners or resolveGetBanners for promiseId. A null promiseId throws from the check
     * before any request starts.
     */
    @JavascriptInterface
    public final void getBanners(final String promiseId, int placementId, int numOfAds) {
        Intrinsics.checkNotNullParameter(promiseId, "promiseId");
        Logger.instance.info("get banners: %s, %d, %d", promiseId, placementId, numOfAds);
        // The anonymous delegate captures promiseId and reaches the WebView only through the
        // bridge's weak reference, so a reply can arrive after the WebView is gone.
        MinevelSdk.shared.getRmn().loadAds(placementId, numOfAds, new SdkDelegate() {

            // Runs on the main thread. Logs the stack trace only when a cause is present, then
            // rejects the page promise with the numeric error code and an escaped message.
            private void reportError(Throwable cause, ErrorCode error, String message) {
                WebView webView = requireWebView();
                if (webView == null) {
                    return;
                }

                if (cause == null) {
                    Logger.instance.info("get banners error: %s, %s", error, message);
                } else {
                    Logger.instance.error(cause, "get banners error: %s, %s", error, message);
                }

                // Escaping keeps quotes or line breaks in the message from ending the JavaScript
                // string literal early; a null message becomes the text Unknown error.
                String err = message != null ? Dispatcher.MainThread.escape(message) : null;
                if (err == null) {
                    err = "Unknown error";
                }

                // trimIndent strips the leading blank line and the shared indentation, leaving one
                // call with the escaped id, error.getCode() and the message as its three
                // arguments. The null callback discards the script's return value.
                webView.evaluateJavascript(StringsKt.trimIndent("\n                            window.rmnMobileSdk.rejectGetBanners(\n                                \"" + Dispatcher.MainThread.escape(promiseId) + "\",\n                                " + error.getCode() + ",\n                                \"" + err + "\"\n                            );\n                        "), null);
            }

            private void reportResult(PostBannerAdsResponse result) {
                WebView webView = requireWebView();
                if (webView == null) {
                    return;
                }

                Logger.instance.info("get banners success: %s", result);
                // A null response is turned into an Unknown rejection through onError, which posts
                // again, so the rejection runs in a later main-thread turn.
                if (result == null) {
                    onError(ErrorCode.Unknown, null, null);
                    return;
                }

                // The whole response crosses as one escaped JSON string, so the page side receives
                // text and must parse it itself.
                String json = result.toJson().toString();
                webView.evaluateJavascript(StringsKt.trimIndent("\n                            window.rmnMobileSdk.resolveGetBanners(\n                                \"" + Dispatcher.MainThread.escape(promiseId) + "\",\n                                \"" + Dispatcher.MainThread.escape(json) + "\"\n                            );\n                        "), null);
            }

            @Override
            public void onEvent(Object data) {
                // The provider hands over data as Object; a value that is not a
                // PostBannerAdsResponse fails this cast in the caller of onEvent, before anything
                // is posted.
                this.handleResult((PostBannerAdsResponse) data);
            }

            @Override
            public void onError(ErrorCode error, String message, Throwable cause) {
                Intrinsics.checkNotNullParameter(error, "error");
                // Provider callbacks may arrive on any thread, and WebView calls belong on the
                // main thread, so both outcomes are posted there before the WebView is touched.
                Dispatcher.MainThread.post(() -> reportError(cause, error, message));
            }

            public void handleResult(PostBannerAdsResponse result) {
                Dispatcher.MainThread.post(() -> reportResult(result));
            }
        });
    }

    @JavascriptInterface
    public final void logProductAdClick(String productJsonString, String adActionJsonString) throws JSONException {
        Context context = this.requireContext();
        if (context != null) {
            if (productJsonString != null && productJsonString.length() != 0) {
                Logger.instance.info("log productAd click: %s, %s", productJsonString, adActionJsonString);
                AdsProvider provider = MinevelSdk.shared.getRmn();
                SponsoredAdsBridge bridge = provider instanceof SponsoredAdsBridge ? (SponsoredAdsBridge) provider : null;
                if (bridge != null) {
                    AdManager manager = bridge.getAdManager();
                    if (manager != null) {
                        if (adActionJsonString == null) {
                            // A missing action string is passed on as an empty string, so the
                            // manager always receives non-null action text.
                            adActionJsonString = "";
                        }

                        manager.click(context, productJsonString, adActionJsonString);
                    }
                }
            } else {
                Logger.instance.info("log productAd click but no data");
            }
        }
    }

    @JavascriptInterface
    public final void logProductAdImpression(String productJsonString, String adActionJsonString) {
        Context context = this.requireContext();
        if (context != null) {
            if (productJsonString != null && productJsonString.length() != 0) {
                Logger.instance.info("log productAd impression: %s, %s", productJsonString, adActionJsonString);
                AdsProvider provider = MinevelSdk.shared.getRmn();
                SponsoredAdsBridge bridge = provider instanceof SponsoredAdsBridge ? (SponsoredAdsBridge) provider : null;
                if (bridge != null) {
                    AdManager manager = bridge.getAdManager();
                    if (manager != null) {
                        if (adActionJsonString == null) {
                            adActionJsonString = "";
                        }

                        manager.impression(context, productJsonString, adActionJsonString);
                    }
                }
            } else {
                Logger.instance.info("log productAd impression but no data");
            }
        }
    }

    @JavascriptInterface
    public final void logProductAdSales(String salesJsonArray, String adActionJsonString) throws JSONException {
        Context context = this.requireContext();
        if (context != null) {
            if (salesJsonArray != null && salesJsonArray.length() != 0) {
                Logger.instance.info("log productAd sales: %s, %s", adActionJsonString, salesJsonArray);
                ArrayList sales = new ArrayList();

                // One try covers the whole loop, so a parse failure keeps the entries already read
                // and drops the rest. For example, in [A, 7, B, C] where B fails, 7 is skipped as
                // a non-object and only A is sent.
                try {
                    JSONArray jsonArray = new JSONArray(salesJsonArray);
                    int count = jsonArray.length();

                    for (int i = 0; i < count; ++i) {
                        JSONObject it = jsonArray.optJSONObject(i);
                        if (it != null) {
                            sales.add(CartProduct.PARSER.parse(it));
                        }
                    }
                } catch (Throwable e) {
                    Logger.instance.error(e, "parse sales array failed");
                }

                if (!sales.isEmpty()) {
                    AdsProvider provider = MinevelSdk.shared.getRmn();
                    SponsoredAdsBridge bridge = provider instanceof SponsoredAdsBridge ? (SponsoredAdsBridge) provider : null;
                    if (bridge != null) {
                        AdManager manager = bridge.getAdManager();
                        if (manager != null) {
                            // Unlike click and impression, a null adActionJsonString reaches the
                            // manager unchanged.
                            manager.sales(context, adActionJsonString, sales);
                        }
                    }
                }
            } else {
                Logger.instance.info("log productAd sales but no data");
            }
        }
    }

    @JavascriptInterface
    public final void recommendSponsoredProducts(final String promiseId, String category, int placementId, int quantity, String base64ProductsJsonArray) {
        Intrinsics.checkNotNullParameter(promiseId, "promiseId");
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(base64ProductsJsonArray, "base64ProductsJsonArray");
        Logger.instance.info("recommend sponsored products: %s, %s, %d, %d, %s", promiseId, category, placementId, quantity, base64ProductsJsonArray);
        // parseProducts runs on the calling thread before loadCategoryAds. A bad product array
        // leaves the list empty and does not stop the request.
        MinevelSdk.shared.getRmn().loadCategoryAds(category, placementId, quantity, this.parseProducts(base64ProductsJsonArray), new SdkDelegate() {

            private void reportError(Throwable cause, ErrorCode error, String message) {
                WebView webView = requireWebView();
                if (webView == null) {
                    return;
                }

                if (cause == null) {
                    Logger.instance.info("recommend sponsored products error: %s, %s", error, message);
                } else {
                    Logger.instance.error(cause, "recommend sponsored products error: %s, %s", error, message);
                }

                String err = message != null ? Dispatcher.MainThread.escape(message) : null;
                if (err == null) {
                    err = "Unknown error";
                }

                webView.evaluateJavascript(StringsKt.trimIndent("\n                            window.rmnMobileSdk.rejectRecommendSponsoredProducts(\n                                \"" + Dispatcher.MainThread.escape(promiseId) + "\",\n                                " + error.getCode() + ",\n                                \"" + err + "\"\n                            );\n                        "), null);
            }

            private void reportResult(PostProductAdsResponse result) {
                WebView webView = requireWebView();
                if (webView == null) {
                    return;
                }

                Logger.instance.info("recommend sponsored products success: %s", result);
                if (result == null) {
                    onError(ErrorCode.Unknown, null, null);
                    return;
                }

                String json = result.toJson().toString();
                webView.evaluateJavascript(StringsKt.trimIndent("\n                            window.rmnMobileSdk.resolveRecommendSponsoredProducts(\n                                \"" + Dispatcher.MainThread.escape(promiseId) + "\",\n                                \"" + Dispatcher.MainThread.escape(json) + "\"\n                            );\n                        "), null);
            }

            @Override
            public void onEvent(Object data) {
                this.handleResult((PostProductAdsResponse) data);
            }

            @Override
            public void onError(ErrorCode error, String message, Throwable cause) {
                Intrinsics.checkNotNullParameter(error, "error");
                Dispatcher.MainThread.post(() -> reportError(cause, error, message));
            }

            public void handleResult(PostProductAdsResponse result) {
                Dispatcher.MainThread.post(() -> reportResult(result));
            }
        });
    }

    @JavascriptInterface
    public final void searchSponsoredProducts(final String promiseId, String keyword, int placementId, int quantity, String base64ProductsJsonArray) {
        Intrinsics.checkNotNullParameter(promiseId, "promiseId");
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        Intrinsics.checkNotNullParameter(base64ProductsJsonArray, "base64ProductsJsonArray");
        Logger.instance.info("search sponsored products: %s, %s, %d, %d, %s", promiseId, keyword, placementId, quantity, base64ProductsJsonArray);
        MinevelSdk.shared.getRmn().searchAds(keyword, placementId, quantity, this.parseProducts(base64ProductsJsonArray), new SdkDelegate() {

            private void reportError(Throwable cause, ErrorCode error, String message) {
                WebView webView = requireWebView();
                if (webView == null) {
                    return;
                }

                if (cause == null) {
                    Logger.instance.info("search sponsored products error: %s, %s", error, message);
                } else {
                    Logger.instance.error(cause, "search sponsored products error: %s, %s", error, message);
                }

                String err = message != null ? Dispatcher.MainThread.escape(message) : null;
                if (err == null) {
                    err = "Unknown error";
                }

                webView.evaluateJavascript(StringsKt.trimIndent("\n                            window.rmnMobileSdk.rejectSearchSponsoredProducts(\n                                \"" + Dispatcher.MainThread.escape(promiseId) + "\",\n                                " + error.getCode() + ",\n                                \"" + err + "\"\n                            );\n                        "), null);
            }

            private void reportResult(PostProductAdsResponse result) {
                WebView webView = requireWebView();
                if (webView == null) {
                    return;
                }

                Logger.instance.info("search sponsored products success: %s", result);
                if (result == null) {
                    onError(ErrorCode.Unknown, null, null);
                    return;
                }

                String json = result.toJson().toString();
                webView.evaluateJavascript(StringsKt.trimIndent("\n                            window.rmnMobileSdk.resolveSearchSponsoredProducts(\n                                \"" + Dispatcher.MainThread.escape(promiseId) + "\",\n                                \"" + Dispatcher.MainThread.escape(json) + "\"\n                            );\n                        "), null);
            }

            @Override
            public void onEvent(Object data) {
                this.handleResult((PostProductAdsResponse) data);
            }

            @Override
            public void onError(ErrorCode error, String message, Throwable cause) {
                Intrinsics.checkNotNullParameter(error, "error");
                Dispatcher.MainThread.post(() -> reportError(cause, error, message));
            }

            public void handleResult(PostProductAdsResponse result) {
                Dispatcher.MainThread.post(() -> reportResult(result));
            }
        });
    }

    public static final class Installer {

        public final void install(WebView webView) {
            Intrinsics.checkNotNullParameter(webView, "webView");

            try {
                // Removing the interface first makes a repeated install replace the earlier bridge
                // under rmnMobileSdk. By the usual WebView rule, the new object is visible to page
                // JavaScript only after the next page load.
                webView.removeJavascriptInterface("rmnMobileSdk");
                webView.addJavascriptInterface(new RmnWebBridge(webView), "rmnMobileSdk");
                Logger.instance.info("install: %s", new Object[]{webView});
            } catch (Throwable e) {
                // Failures inside the try are logged and not rethrown; only a null webView throws,
                // from the check above.
                Logger.instance.error(e, "install failed: %s", new Object[]{webView});
            }

        }

        public Installer() {
        }
    }
}
