package ads;

import java.util.List;

import ads.model.Product;

import minevel.core.SdkDelegate;

/**
 * Retail-media (RMN) ad requests. SponsoredAdsBridge serves them once RMN is configured;
 * UninitializedAdsService fails them until then. Each answer reaches the delegate as onStart,
 * then onEvent with the parsed response or onError, then onStop.
 */
public interface AdsProvider {

    /** Banner ads for a placement; onEvent gets a PostBannerAdsResponse. */
    void loadAds(int placementId, int numOfAds, SdkDelegate asyncResult);

    /** Sponsored products matching a keyword; onEvent gets a PostProductAdsResponse. */
    void searchAds(String keyword, int placementId, int quantity, List<Product> products, SdkDelegate asyncResult);

    /** Sponsored products for a category path; onEvent gets a PostProductAdsResponse. */
    void loadCategoryAds(String category, int placementId, int quantity, List<Product> products, SdkDelegate asyncResult);
}
