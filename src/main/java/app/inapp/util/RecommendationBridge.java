/*
 * Lets a page in a WebView ask for recommendations through a promise-based JavaScript call that
 * Java answers. attachBridge registers a RecommendationJsInterface under a global name.
 * injectBridge then runs a script that adds the page-side entry function and a promise table to
 * that same object, so the interface must already exist in the page. A page call stores a promise
 * under a new id and passes the id with its options to getRecommendationByScenario. Java fetches
 * the data and settles that promise by evaluating a resolve or reject call in the same WebView.
 */
package app.inapp.util;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.inbox.InboxRequestClient;
import app.log.Dispatcher;
import app.log.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class RecommendationBridge {
	/**
	 * The opening guard makes a second injection into the same page do nothing. A resolve result
	 * is a four-element array: the encoded items followed by the rec, scenario and model ids. Each
	 * item url gets '?' or '&' as needed and then four tracking parameters, so /p becomes /p?… and
	 * /p?a=1 becomes /p?a=1&…. takePromise deletes the entry, so each id settles at most once and
	 * later calls for it are ignored.
	 */
	public static final String script = "if (!window.qg) {\n" +
			"    var self = MinevelSdk;\n" +
			"    \n" +
			"    var sdkEntry = function() {\n" +
			"        if (!arguments || arguments.length == 0) {\n" +
			"            console.log('qg is called but invalid');\n" +
			"            return;\n" +
			"        }\n" +
			"\n" +
			"        var method = arguments[0];\n" +
			"        console.log('qg is called:', method, arguments.length);\n" +
			"        if (method == 'getRecommendationByScenario') {\n" +
			"            if (arguments.length >= 3) {\n" +
			"                var options = JSON.stringify(arguments[1]);\n" +
			"                var callback = arguments[2];\n" +
			"                var {promiseId, promise} = self.newPromise()\n" +
			"                promise.then(result => {\n" +
			"                    var recItems = result[0];\n" +
			"                    var recId = result[1];\n" +
			"                    var scenarioId = result[2];\n" +
			"                    var modelId = result[3];\n" +
			"\n" +
			"                    var items = JSON.parse(decodeURIComponent(escape(atob(recItems)))).map(item => {\n" +
			"                        if (item.url.indexOf('?') !== -1) {\n" +
			"                            item.url += '&';\n" +
			"                        } else {\n" +
			"                            item.url += '?';\n" +
			"                        }\n" +
			"                        item.url += 'MinevelSdkRecId=' + encodeURIComponent(recId);\n" +
			"                        item.url += '&MinevelSdkScenarioId=' + encodeURIComponent(scenarioId);\n" +
			"                        item.url += '&MinevelSdkModelId=' + encodeURIComponent(modelId);\n" +
			"                        item.url += '&MinevelSdkProductId=' + encodeURIComponent(item.productId);\n" +
			"                        return item;\n" +
			"                    });\n" +
			"                    callback(null, items);\n" +
			"                }).catch(error => {\n" +
			"                    callback(error, null);\n" +
			"                })\n" +
			"\n" +
			"                self.getRecommendationByScenario(promiseId, options);\n" +
			"            }\n" +
			"        }\n" +
			"    }\n" +
			"    \n" +
			"    window.qg = sdkEntry;\n" +
			"    window.minevel = sdkEntry;\n" +
			"\n" +
			"    self.promises = {};\n" +
			"\n" +
			"    self.newPromise = function() {\n" +
			"        const promiseId = performance.now().toString();\n" +
			"        console.log('promise id:', promiseId);\n" +
			"        const promise = new Promise((resolve, reject) => {\n" +
			"            self.promises[promiseId] = {resolve: resolve, reject: reject};\n" +
			"        });\n" +
			"        return {promiseId: promiseId, promise: promise};\n" +
			"    }\n" +
			"    \n" +
			"    self.takePromise = function(promiseId) {\n" +
			"        const promise = self.promises[promiseId];\n" +
			"        delete self.promises[promiseId];\n" +
			"        return promise;\n" +
			"    }\n" +
			"    \n" +
			"    self.resolve = function(promiseId, result) {\n" +
			"        console.log('resolve:', promiseId, result)\n" +
			"        var promise = self.takePromise(promiseId);\n" +
			"        if (promise) {\n" +
			"            promise.resolve(result);\n" +
			"        }\n" +
			"    }\n" +
			"\n" +
			"    self.reject = function(promiseId, error) {\n" +
			"        console.log('reject:', promiseId, error)\n" +
			"        var promise = self.takePromise(promiseId);\n" +
			"        if (promise) {\n" +
			"            promise.reject(error);\n" +
			"        }\n" +
			"    }\n" +
			"}";

    public static final RecommendationBridge instance = new RecommendationBridge();

    public final void injectBridge(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        injectScript(webView, script);
    }

    public final void injectScript(WebView webView, String script) {
        // Evaluation is posted through Dispatcher.mainThread rather than run inline, because
        // JavaScript-interface methods run on a background thread while WebView calls belong to
        // its UI thread.
        Dispatcher.mainThread.post(() -> evaluateScript(webView, script));
    }

    public static final void evaluateScript(WebView webView, String script) {
        Intrinsics.checkNotNullParameter(webView, "$webView");
        Intrinsics.checkNotNullParameter(script, "$script");
        webView.evaluateJavascript(script, null);
    }

    public static final void runScript(RecommendationBridge recommendationBridge, WebView webView, String script) {
        recommendationBridge.injectScript(webView, script);
    }

    public final void attachBridge(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        // An injected interface appears only in pages loaded after this call, so it must come
        // before the load of the page that injectBridge targets.
        webView.addJavascriptInterface(new RecommendationJsInterface(webView), "MinevelSdk");
    }

    public static final class RecommendationJsInterface {
        /**
         * Held weakly so the bridge does not keep a discarded WebView alive; once that WebView is
         * collected, calls return without settling the promise.
         */
        public final WeakReference webViewRef;

        public RecommendationJsInterface(WebView webView) {
            Intrinsics.checkNotNullParameter(webView, "webView");
			webViewRef = new WeakReference(webView);
        }

        @JavascriptInterface
        public final void getRecommendationByScenario(String promiseId, String options) {
            Intrinsics.checkNotNullParameter(promiseId, "promiseId");
            Logger.instance.log("getRecommendationByScenario: %s, %s", promiseId, options);

            WebView webView = (WebView) webViewRef.get();
            if (webView == null) return;

            JSONObject json = null;
            try {
                if (options != null) {
                    json = new JSONObject(options);
                }
            } catch (Throwable e) {
                Logger.instance.logError(e, "parse options failed");
            }

            // Null or unparsable options reject the promise at once; JSONObject.quote turns the id
            // into a valid JavaScript string literal.
            if (json == null) {
                RecommendationBridge.runScript(
                        instance,
                        webView,
                        "MinevelSdk.reject(" + JSONObject.quote(promiseId) + ", 'No options')"
                );
                return;
            }

            try {
				String scenarioId = json.optString("scenarioId");
				// The response arrives through the callback, which settles the promise in
				// resolveRecommendations. A throw while starting the request rejects with the
				// exception message, or with the text null when there is none.
				InboxRequestClient.Companion.obtain(webView.getContext()).sendRequest(scenarioId, json, (recommendations) -> {
					resolveRecommendations(webView, promiseId, recommendations);
				});
            } catch (Throwable e) {
                Logger.instance.logError(e, "failed to get recommendation");
                RecommendationBridge.runScript(
                        instance,
                        webView,
                        "MinevelSdk.reject(" + JSONObject.quote(promiseId) + ", " + JSONObject.quote(String.valueOf(e.getMessage())) + ")"
                );
            }
        }

		public static final void resolveRecommendations(WebView webView, String promiseId, JSONObject response) {
			Intrinsics.checkNotNullParameter(webView, "$webView");
			Intrinsics.checkNotNullParameter(promiseId, "$promiseId");

			// A null response, or one without an items array, leads to rejection; string fields
			// that are absent read as empty strings through optString.
			JSONArray items = response != null ? response.optJSONArray("items") : null;
			String recId = response != null ? response.optString("recId") : null;
			String scenarioId = response != null ? response.optString("scenarioId") : null;
			String modelId = response != null ? response.optString("modelId") : null;
			Logger.instance.log("recommendations: %s, %s, %s, %s", recId, scenarioId, modelId, response);

			if (items == null) {
				RecommendationBridge.runScript(
						instance,
						webView,
						"MinevelSdk.reject(" + JSONObject.quote(promiseId) + ", `Error getting recommendations`);"
				);
				return;
			}

			String itemsJson = items.toString();
			Intrinsics.checkNotNullExpressionValue(itemsJson, "items.toString()");
			// The script reads the first result element with atob and then decodes it as UTF-8
			// text, so the items must arrive in that encoding. The value sits between plain double
			// quotes with no further escaping.
			String base64 = Dispatcher.mainThread.encode(itemsJson);
			RecommendationBridge.runScript(
					instance,
					webView,
					"MinevelSdk.resolve(" + JSONObject.quote(promiseId) +
							", [\"" + base64 +
							"\", " + JSONObject.quote(recId) +
							", " + JSONObject.quote(scenarioId) +
							", " + JSONObject.quote(modelId) +
							"]);"
			);
		}
    }
}
