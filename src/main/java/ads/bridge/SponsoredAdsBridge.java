/*
 * Connects the app's ad requests to an ad session and its analytics. Each load method resolves the
 * application context, then starts a request on the shared ProxyClient with a callback bound to
 * this bridge and placement. When the response arrives, that callback calls back into the static
 * helpers here to build the event JSON: request fields from createRequestJson, then per-ad arrays
 * from appendAdInfo. The constructor wires a foreground/background listener and an AdManager to
 * the same session. The Application is held weakly, so every request first checks that a context
 * is still available.
 */
package ads.bridge;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import app.log.Logger;

import com.minevel.aiqua.sdk.SessionTracker;

import minevel.core.SdkDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.model.ProductAd;

import lifecycle.ForegroundListener;

import ads.AdsProvider;

import minevel.MinevelSdk;

public final class SponsoredAdsBridge implements AdsProvider {

    public final ForegroundListener lifecycleListener;
    public final AdManager adManager;
    public final int marketplaceId;
    /**
     * The same instance is handed to adManager in the constructor, so requests and tracking share
     * one session.
     */
    public final ProxyClient adSession;
    /**
     * Weak, so this bridge does not keep the Application reachable; get() returns null once it has
     * been collected.
     */
    public WeakReference<Application> applicationRef;
    public static final SponsoredAdsBridge.Companion Companion = new SponsoredAdsBridge.Companion(null);

    @Override
    public void loadAds(int placementId, int numOfAds, @NotNull SdkDelegate asyncResult) {
        Context context = this.getApplicationContext();
        if (context == null) {
            // Without a context no request is started and asyncResult is never called.
            return;
        }

        // Each call gets its own callback, so its startTime and placementId belong to this request
        // alone.
        this.adSession.getBanners(context, placementId, numOfAds, new ProductAdsCallback(asyncResult, this, placementId, context));
    }

    @Override
    public void searchAds(@NotNull String keyWord, int placementId, int quantity, @NotNull List categories, @NotNull SdkDelegate asyncResult) {
        Context context = this.getApplicationContext();
        if (context == null) {
            return;
        }

        // Keyword searches go through searchProducts with a KeywordAdsCallback bound to this
        // placement.
        this.adSession.searchProducts(context, keyWord, placementId, quantity, categories, new KeywordAdsCallback(asyncResult, this, placementId, context));
    }
    
    @Override
    public void loadCategoryAds(
            @NotNull String path,
            int placementId,
            int quantity,
            @NotNull List categories,
            @NotNull SdkDelegate asyncResult
    ) {
        Context context = this.getApplicationContext();
        if (context == null) {
            return;
        }

        // Category loads go through getProducts with a CategoryAdsCallback bound to this
        // placement.
        this.adSession.getProducts(context, path, placementId, quantity, categories, new CategoryAdsCallback(asyncResult, this, placementId, context));
    }

    public final JSONObject createRequestJson(String requestId, int placementId) {
        try {
            JSONObject json = new JSONObject();
            // user_agent is itself a JSON object serialized to a string, so it is stored as a
            // string value, not as a nested object.
            JSONObject requestJson = json.put("request_id", requestId).put("marketplace_id", this.marketplaceId).put("placement_id", placementId).put("user_agent", this.generateUserAgent());
            Intrinsics.checkNotNullExpressionValue(requestJson, "JSONObject()\n           …nt\", generateUserAgent())");
            return requestJson;
        } catch (Throwable thrown) {
            // JSONException is checked; sneakyThrow rethrows it unchanged without this method
            // declaring it.
            throw sneakyThrow(thrown);
        }
    }
    
    public final JSONObject appendAdInfo(
            @NotNull JSONObject eventInfo,
            List ads,
            long timestamp
    ) {
        try {
            // Each of the six lists below is built in the order of ads, so index i in every array
            // describes the same ad; an element that is not a ProductAd throws ClassCastException.
            Collection campaignIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(ads, 10));
            for (Object ad : ads) {
                campaignIds.add(((ProductAd) ad).getCampaignId());
            }
            // JSONObject.put returns the same object, so eventInfo itself is changed and later
            // returned.
            JSONObject requestJson = eventInfo.put("campaign_ids", new JSONArray(campaignIds));
            Collection productIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(ads, 10));
            for (Object ad : ads) {
                productIds.add(((ProductAd) ad).getProductId());
            }
            // req_ts is a single number, unlike the per-ad arrays around it.
            JSONObject withProducts = requestJson.put("product_ids", new JSONArray(productIds)).put("req_ts", timestamp);
            Collection adIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(ads, 10));
            for (Object ad : ads) {
                adIds.add(((ProductAd) ad).getAdId());
            }
            JSONObject withAdIds = withProducts.put("ad_ids", new JSONArray(adIds));
            Collection advertiserIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(ads, 10));
            for (Object ad : ads) {
                advertiserIds.add(((ProductAd) ad).getAdvertiserId());
            }
            JSONObject withAdvertisers = withAdIds.put("advertiser_ids", new JSONArray(advertiserIds));
            Collection positions = new ArrayList(CollectionsKt.collectionSizeOrDefault(ads, 10));
            for (Object ad : ads) {
                positions.add(((ProductAd) ad).getPosition());
            }
            JSONObject withPositions = withAdvertisers.put("positions", new JSONArray(positions));
            Collection miscs = new ArrayList(CollectionsKt.collectionSizeOrDefault(ads, 10));
            for (Object ad : ads) {
                miscs.add(((ProductAd) ad).getMisc());
            }
            JSONObject result = withPositions.put("miscs", new JSONArray(miscs));
            // Example: two ads produce campaign_ids, product_ids, ad_ids, advertiser_ids,
            // positions and miscs arrays of two entries each, plus one req_ts.
            Intrinsics.checkNotNullExpressionValue(result, "eventInfo.put(\"campaign_…ductAds.map { it.misc }))");
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public final void startTracking() {
        this.adManager.start();
    }

    public final String generateUserAgent() throws JSONException {
        JSONObject json = new JSONObject();
        MinevelSdk.Companion sdkInfo = MinevelSdk.Companion;
        // os_version is the numeric API level; model joins manufacturer and model with a single
        // space.
        JSONObject params = json.put("sdk_type", sdkInfo.getSdkType())
                .put("sdk_version", sdkInfo.getSdkVersion())
                .put("os_version", Build.VERSION.SDK_INT)
                .put("model", Build.MANUFACTURER + ' ' + Build.MODEL);
        SessionTracker tracker = SessionTracker.instance;
        String userAgent = params
                .put("app_version", tracker.getAppVersion())
                .put("target_sdk_version", tracker.getTargetSdkVersion())
                .toString();
        Intrinsics.checkNotNullExpressionValue(userAgent, "JSONObject()\n           …)\n            .toString()");
        return userAgent;
    }

    public SponsoredAdsBridge(Application application, int marketplaceId) {
        Intrinsics.checkNotNullParameter(application, "application");
        this.marketplaceId = marketplaceId;
        // Passes app foreground and background transitions to adManager, and does nothing while no
        // context is available.
        this.lifecycleListener = new ForegroundListener() {
            @Override
            public void onForeground() {
                Context context = SponsoredAdsBridge.this.getApplicationContext();
                if (context == null) {
                    return;
                }

                SponsoredAdsBridge.this.getAdManager().onForeground(context);
            }
            
            @Override
            public void onBackground() {
                Context context = SponsoredAdsBridge.this.getApplicationContext();
                if (context == null) {
                    return;
                }

                SponsoredAdsBridge.this.getAdManager().onBackground(context);
            }
        };
        // Set before adSession and adManager are created; the listener above reads it only when it
        // is called.
        this.applicationRef = new WeakReference<Application>(application);
        this.adSession = new ProxyClient();
        // adManager receives the strong application reference directly, apart from applicationRef.
        this.adManager = new AdManager(application,adSession);
    }

    public final ForegroundListener getLifecycleListener() {
        return this.lifecycleListener;
    }

    public final AdManager getAdManager() {
        return this.adManager;
    }

    public final int getMarketplaceId() {
        return this.marketplaceId;
    }

    @Nullable
    public final Context getApplicationContext() {
        Context applicationContext;
        // The labeled block falls through to null when the reference has been cleared or the
        // Application returns no context.
        resolve: {
            Application application = this.applicationRef.get();
            if (application != null) {
                Context context = application.getApplicationContext();
                if (context != null) {
                    applicationContext = context;
                    break resolve;
                }
            }
            
            applicationContext = null;
        }
        
        if (applicationContext == null) {
            // Logs on every null result, so each request made after the Application is gone
            // produces one log entry.
            MinevelSdk.Companion.logNotInitialized();
        }
        
        return applicationContext;
    }

    /**
     * Static forwarders like this one and the two below let the callback classes reach the
     * bridge's instance methods.
     */
    public static final Context safeContext(SponsoredAdsBridge bridge) {
        return bridge.getApplicationContext();
    }

    public static final JSONObject buildRequestJson(
            SponsoredAdsBridge bridge,
            String requestId,
            int placementId) {
        return bridge.createRequestJson(requestId, placementId);
    }
    
    public static final JSONObject attachAdInfo(
            SponsoredAdsBridge bridge,
            JSONObject eventInfo,
            List ads,
            long timestamp
    ) {
        return bridge.appendAdInfo(eventInfo, ads, timestamp);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original throwable propagates
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...)
        // and satisfy the compiler.
        throw (T) thrown;
    }

    public static final class Companion {
        public final void installBridge(@NotNull WebView webView) {
            // Rejects a null WebView before getContext is called on it.
            Intrinsics.checkNotNullParameter(webView, "webView");
            Context context = webView.getContext();
            if (context == null) {
                Logger.INSTANCE.warn("enable WebView bridge but no context: %s", webView);
                // A WebView with no context is logged and left without a bridge.
                return;
            }

            // Installation is delegated to the shared RmnWebBridge instance.
            RmnWebBridge.instance.install(webView);
        }

        public Companion() {
            
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
