/*
 * Answers every ad request with a ModuleNotInitialized failure. Each of its three methods logs
 * through MinevelSdk.Companion.logNotInitialized, reports the error to the delegate, and then
 * calls onStop. Callers such as RmnWebBridge therefore get a rejection for their promise instead
 * of waiting for a reply that never comes.
 */
package ads.bridge;

import ads.AdsProvider;

import minevel.MinevelSdk;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;

public final class UninitializedAdsService implements AdsProvider {

    private final void logNotInitialized() {
        MinevelSdk.Companion.logNotInitialized();
    }

    @Override
    public void loadAds(int placementId, int numOfAds, SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        this.logNotInitialized();
        // The mask 6 leaves the message and cause at their defaults, so the delegate receives only
        // the ModuleNotInitialized code before onStop.
        SdkDelegate.onError$default(asyncResult, ErrorCode.ModuleNotInitialized, null, null, 6, null);
        // The end of the request follows its failure at once.
        asyncResult.onStop();
    }
    @Override
    public void searchAds(String keyword, int placementId, int quantity, List products, SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        Intrinsics.checkNotNullParameter(products, "products");
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        this.logNotInitialized();
        SdkDelegate.onError$default(asyncResult, ErrorCode.ModuleNotInitialized, null, null, 6, null);
        asyncResult.onStop();
    }

    @Override
    public void loadCategoryAds(String category, int placementId, int quantity, List products, SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(products, "products");
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        this.logNotInitialized();
        SdkDelegate.onError$default(asyncResult, ErrorCode.ModuleNotInitialized, null, null, 6, null);
        asyncResult.onStop();
    }
}
