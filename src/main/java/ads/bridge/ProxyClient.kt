/*
 * Builds JSON ad-request bodies for banner, category-product and search-product placements, posts
 * them to a proxy endpoint read from stored retail-media config, and reports each outcome through
 * an SdkDelegate on the Android main thread. Each ad request calls onStart first, then builds the
 * payload, resolves the base URL and posts. The response is parsed and sent to notifySuccess or
 * notifyFailure, and both of those finish with onStop. logEvent takes the same route to a separate
 * event URL but never calls onStart. Every delegate callback passes through runOnMainThread, which
 * shares one main-looper Handler so callbacks arrive in the order they were issued.
 */
package ads.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper

import ads.model.PostBannerAdsResponse
import ads.model.PostProductAdsResponse
import ads.model.Product

import app.coordinator.SdkHelper
import app.coordinator.SdkHelper.getOrCreateUserId
import app.log.Logger
import app.prefs.PreferenceStore

import network.http.HttpClient

import org.json.JSONArray
import org.json.JSONObject

import minevel.MinevelSdk
import minevel.core.ErrorCode
import minevel.core.SdkDelegate

/**
 * Holds no per-request state: the handler and the lazily fetched HTTP client are the only members,
 * so one instance can serve overlapping requests.
 */
@Suppress("UNCHECKED_CAST")
internal class ProxyClient {

    /**
     * Runnables posted through one Handler run in FIFO order, which is what keeps onError or
     * onEvent ahead of the onStop posted right after it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looked up from the SDK singleton at each access rather than stored, so every request uses
     * whatever client MinevelSdk.instance returns at that moment.
     */
    private val httpClient: HttpClient
        get() = MinevelSdk.instance.getRequestQueueClient()

    /**
     * Returns the stored api base URL. When the config or its api field is absent, it reports
     * InvalidEndpoint and then onStop, and returns null, so callers only need to return on null
     * without reporting anything themselves.
     */
    private fun fetchBaseUrl(context: Context, asyncResult: SdkDelegate?): String? {
        val preferences = PreferenceStore(context)
        val apiUrl = preferences.getRetailMediaConfig()?.api
        return apiUrl ?: run {
            runOnMainThread {
                asyncResult?.onError(ErrorCode.InvalidEndpoint, null, null)
            }
            runOnMainThread {
                asyncResult?.onStop()
            }
            null
        }
    }

    fun getBanners(context: Context, placementId: Int, maxAds: Int, asyncResult: SdkDelegate) {
        // onStart is issued before any check, so every later path must end in onStop. Payload
        // errors, a missing URL, network errors and parse errors each reach it through
        // notifyFailure or fetchBaseUrl.
        runOnMainThread { asyncResult.onStart() }
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        val payload = JSONObject().apply {
            try {
                // JSONObject.put with a null value removes the key, so marketplace_id is left out
                // when the RMN sdk is not a SponsoredAdsBridge.
                put("marketplace_id", (MinevelSdk.instance.getRmnSdk() as? SponsoredAdsBridge)?.marketplaceId)
                put("page_number", 1)
                put("placements", JSONArray().apply {
                    put(JSONObject().apply { put("placement_id", placementId) })
                })
                // A zero or negative limit leaves max_ads out entirely. For example, maxAds=0
                // sends no limit, while maxAds=5 sends "max_ads":5.
                if (maxAds > 0) put("max_ads", maxAds)
                // The same id fills both session_id and customer.customer_id.
                val sessionId = getOrCreateUserId(context).toString()
                put("session_id", sessionId)
                put("customer", JSONObject().apply {
                    put("customer_id", sessionId)
                    put("device_type", "android")
                })

            } catch (e: Throwable) {
                notifyFailure(asyncResult, e)
                // apply is inline, so this return exits getBanners itself, not just the lambda; no
                // URL lookup or request follows a build error.
                return
            }
        }
        // The endpoint is only consulted after the payload is built, so a build failure is
        // reported without touching preferences.
        val baseUrl = fetchBaseUrl(context, asyncResult) ?: return
        Logger.i("getBanners: %s, %s", payload, asyncResult)
        httpClient.post(
            "$baseUrl/v0/proxy/ads",
            headers,
            payload,
            { json, responseHeaders ->
                try {
                    // Passes the first X-Request-Id value to the parser, or null when the headers
                    // map or that header is absent.
                    val response = PostBannerAdsResponse.PARSER.parse(
                        json,
                        responseHeaders?.get("X-Request-Id")?.firstOrNull()
                    )
                    val placements = response?.placements
                    // A null response or an empty placement list is treated as a failure.
                    // notifyFailure with a null error ends in ErrorCode.Unknown with no message.
                    if (placements != null && placements.isNotEmpty()) {
                        Logger.i("getBanners success")
                        notifySuccess(asyncResult, response)
                    } else {
                        Logger.i("getBanners failed")
                        notifyFailure(asyncResult, null)
                    }
                } catch (ex: Throwable) {
                    // This catches parser exceptions. Exceptions thrown by the delegate itself are
                    // already caught inside runOnMainThread.
                    Logger.e(ex, "getBanners failed")
                    notifyFailure(asyncResult, ex)
                }
            },
            { e ->
                Logger.e(e, "getBanners failed")
                notifyFailure(asyncResult, e)
            },
            null,
            null
        )
    }

    /**
     * Same flow as getBanners, but the body also carries a category string and the product list,
     * and the reply is parsed as PostProductAdsResponse.
     */
    fun getProducts(
        context: Context,
        category: String,
        placementId: Int,
        maxAds: Int,
        products: List<Product>,
        asyncResult: SdkDelegate
    ) {
        runOnMainThread { asyncResult.onStart() }
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        val payload = JSONObject().apply {
            try {
                put("marketplace_id", (MinevelSdk.instance.getRmnSdk() as? SponsoredAdsBridge)?.marketplaceId)
                put("page_number", 1)
                put("placements", JSONArray().apply {
                    put(JSONObject().apply { put("placement_id", placementId) })
                })
                if (maxAds > 0) put("max_ads", maxAds)
                put("category", category)
                // Each Product becomes {"category": categoryPath, "id": productId}. An empty list
                // still sends "products":[].
                put("products", JSONArray().apply {
                    products.forEach { product ->
                        put(JSONObject().apply {
                            put("category", product.categoryPath)
                            put("id", product.productId)
                        })
                    }
                })
                val sessionId = getOrCreateUserId(context).toString()
                put("session_id", sessionId)
                put("customer", JSONObject().apply {
                    put("customer_id", sessionId)
                    put("device_type", "android")
                })

            } catch (e: Throwable) {
                notifyFailure(asyncResult, e)
                return
            }
        }
        val baseUrl = fetchBaseUrl(context, asyncResult) ?: return
        Logger.i("getProducts: %s, %s", payload, asyncResult)
        httpClient.post(
            "$baseUrl/v0/proxy/ads",
            headers,
            payload,
            { json, responseHeaders ->
                try {
                    val response = PostProductAdsResponse.PARSER.parse(
                        json,
                        responseHeaders?.get("X-Request-Id")?.firstOrNull()
                    )
                    val placements = response?.placements
                    if (placements != null && placements.isNotEmpty()) {
                        Logger.i("getProducts success")
                        notifySuccess(asyncResult, response)
                    } else {
                        Logger.i("getProducts failed")
                        notifyFailure(asyncResult, null)
                    }
                } catch (ex: Throwable) {
                    Logger.e(ex, "getProducts failed")
                    notifyFailure(asyncResult, ex)
                }
            },
            { e ->
                Logger.e(e, "getProducts failed")
                notifyFailure(asyncResult, e)
            },
            null,
            null
        )
    }

    /**
     * Sends an analytics event as-is to the event endpoint. The delegate is optional and receives
     * no onStart, only a result and onStop.
     */
    fun logEvent(context: Context, event: JSONObject, asyncResult: SdkDelegate?) {
        val headers = mapOf(
            "Content-Type" to "application/json"
        )
        val preferences = PreferenceStore(context)
        // Reads the event field rather than api, so a config with only an api URL still fails here
        // with InvalidEndpoint followed by onStop.
        val eventUrl = preferences.getRetailMediaConfig()?.event ?: run {
            runOnMainThread {
                asyncResult?.onError(ErrorCode.InvalidEndpoint, null, null)
            }
            runOnMainThread {
                asyncResult?.onStop()
            }
            return
        }
        Logger.i("logEvent: %s", event)
        httpClient.post(
            "$eventUrl/v0/proxy/events",
            headers,
            event,
            { _, _ ->
                Logger.i("logEvent success: %s", event)
                // The response body is ignored, and onEvent receives null as its payload.
                notifySuccess(asyncResult, null)
            },
            { e ->
                Logger.e(e, "logEvent failed: %s", event)
                notifyFailure(asyncResult, e)
            },
            null,
            null
        )
    }

    /**
     * Wraps every callback so an exception thrown by the delegate is logged instead of
     * propagating. If onError throws, for instance, the separately wrapped onStop still runs.
     */
    private fun runOnMainThread(runnable: Runnable) {
        val safeRunnable = Runnable {
            try {
                runnable.run()
            } catch (t: Throwable) {
                Logger.e(t, "execute failed: %s", runnable)
            }
        }
        // On the main thread the runnable runs synchronously, so the callbacks have fired before
        // the calling method returns. On other threads it is queued on the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            safeRunnable.run()
        } else {
            mainHandler.post(safeRunnable)
        }
    }

    /**
     * A null delegate makes this a no-op. Otherwise onEvent and onStop are issued as two separate
     * runnables, in that order.
     */
    private fun notifySuccess(asyncResult: SdkDelegate?, payload: Any?) {
        asyncResult ?: return
        runOnMainThread { asyncResult.onEvent(payload) }
        runOnMainThread { asyncResult.onStop() }
    }

    /**
     * Maps the error to an ErrorCode and message, then always issues onStop afterwards. A null
     * delegate makes the whole call a no-op.
     */
    private fun notifyFailure(asyncResult: SdkDelegate?, error: Throwable?) {
        asyncResult ?: return
        runOnMainThread {
            when {
                error is HttpClient.HttpStatusException -> {
                    val errorEntry = ErrorCode.fromCode(error.statusCode)
                    // The message falls back in this order: message, then localizedMessage, then
                    // statusMessage, then the error code name. For example, a status exception
                    // with an empty message and statusMessage "Not Found" uses "Not Found".
                    val rawMessage = if (error.message.isNullOrEmpty()) {
                        val localizedMessage = error.localizedMessage
                        if (localizedMessage.isNullOrEmpty()) {
                            error.statusMessage.ifEmpty { errorEntry.name }
                        } else {
                            error.localizedMessage
                        }
                    } else {
                        error.message
                    }
                    // The result takes the form "<code name> (<text>)". For example, a code named
                    // X with the text " timeout " becomes "X (timeout)" after the trim.
                    val message = "${errorEntry.name} (${rawMessage?.trim()})"
                    asyncResult.onError(errorEntry, message, error)
                }
                // Any non-HTTP throwable maps to Unknown and passes its raw message, which may be
                // null.
                error != null -> asyncResult.onError(ErrorCode.Unknown, error.message, error)
                else -> asyncResult.onError(ErrorCode.Unknown, null, null)
            }
        }
        runOnMainThread {
            asyncResult.onStop()
        }
    }

    /**
     * Same flow as getProducts, except the request sends a "search" string where getProducts sends
     * "category".
     */
    fun searchProducts(
        context: Context,
        search: String,
        placementId: Int,
        maxAds: Int,
        products: List<Product>,
        asyncResult: SdkDelegate
    ) {
        runOnMainThread { asyncResult.onStart() }
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        val payload = JSONObject().apply {
            try {
                put("marketplace_id", (MinevelSdk.instance.getRmnSdk() as? SponsoredAdsBridge)?.marketplaceId)
                put("page_number", 1)
                put("placements", JSONArray().apply {
                    put(JSONObject().apply { put("placement_id", placementId) })
                })
                if (maxAds > 0) put("max_ads", maxAds)
                // The search text is sent unchanged, with no trimming or empty check.
                put("search", search)
                put("products", JSONArray().apply {
                    products.forEach { product ->
                        put(JSONObject().apply {
                            put("category", product.categoryPath)
                            put("id", product.productId)
                        })
                    }
                })
                val sessionId = getOrCreateUserId(context).toString()
                put("session_id", sessionId)
                put("customer", JSONObject().apply {
                    put("customer_id", sessionId)
                    put("device_type", "android")
                })
            } catch (e: Throwable) {
                notifyFailure(asyncResult, e)
                return
            }
        }
        val baseUrl = fetchBaseUrl(context, asyncResult) ?: return
        Logger.i("searchProducts: %s, %s", payload, asyncResult)

        httpClient.post(
            "$baseUrl/v0/proxy/ads",
            headers,
            payload,
            { json, responseHeaders ->
                try {
                    val response = PostProductAdsResponse.PARSER.parse(
                        json,
                        responseHeaders?.get("X-Request-Id")?.firstOrNull()
                    )
                    val placements = response?.placements
                    if (placements != null && placements.isNotEmpty()) {
                        Logger.i("searchProducts success")
                        notifySuccess(asyncResult, response)
                    } else {
                        Logger.i("searchProducts failed")
                        notifyFailure(asyncResult, null)
                    }
                } catch (ex: Throwable) {
                    Logger.e(ex, "searchProducts failed")
                    notifyFailure(asyncResult, ex)
                }
            },
            { e ->
                Logger.e(e, "searchProducts failed")
                notifyFailure(asyncResult, e)
            },
            null,
            null
        )
    }

    companion object
}
