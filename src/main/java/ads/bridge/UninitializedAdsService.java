package ads.bridge;

import ads.AdsProvider;

import init.InitGuard;

import java.util.List;

import pf.l_2;

import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;

/**
 * Stands in as the AdsProvider when the module is not initialized: every request fails at once
 * with ModuleNotInitialized.
 */
public final class UninitializedAdsService implements AdsProvider {

    private final void ensureNotInitialized() {
        InitGuard.instance.check();
    }

    @Override
    public void loadAds(int row, int banner, SdkDelegate asyncResult) {
        l_2.e(asyncResult, "asyncResult");
        this.ensureNotInitialized();
        // Mask 6 leaves the message and cause at their defaults.
        SdkDelegate.fail$default((SdkDelegate)asyncResult, ErrorCode.ModuleNotInitialized, (String)null, (Throwable)null, 6, (Object)null);
        // The failure is delivered before onStart, so a delegate sees the error first and must
        // cope with that order.
        asyncResult.onStart();
    }
    @Override
    public void searchAds(String keyword, int row, int banner, List products, SdkDelegate asyncResult) {
        l_2.e(keyword, "keyword");
        l_2.e(products, "products");
        l_2.e(asyncResult, "asyncResult");
        this.ensureNotInitialized();
        SdkDelegate.fail$default((SdkDelegate)asyncResult, ErrorCode.ModuleNotInitialized, (String)null, (Throwable)null, 6, (Object)null);
        asyncResult.onStart();
    }

    @Override
    public void loadCategoryAds(String category, int row, int banner, List products, SdkDelegate asyncResult) {
        l_2.e(category, "category");
        l_2.e(products, "products");
        l_2.e(asyncResult, "asyncResult");
        this.ensureNotInitialized();
        SdkDelegate.fail$default((SdkDelegate)asyncResult, ErrorCode.ModuleNotInitialized, (String)null, (Throwable)null, 6, (Object)null);
        asyncResult.onStart();
    }
}
