/*
 * Reports which ads from a banner-ads response, returned for a loadAds request, were shown. It
 * walks each BannerAdsPlacement, casts each ad to BannerAd and reads it through the ProductAd
 * type, keeps ads that have both an ad id and a product id, records their impressions through the
 * bridge's ad manager, and tracks one sponsored_ads_showed event per placement. onStart must be
 * called first so that startTime marks the request.
 */
package ads.bridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import minevel.core.MinevelSdk;
import minevel.core.SdkDelegate;

import ads.model.BannerAd;
import ads.model.BannerAdsPlacement;
import ads.model.PostBannerAdsResponse;
import ads.model.ProductAd;

public final class ProductAdsCallback extends SdkDelegate {
    public final SponsoredAdsBridge bridge;
    public final int placementId;
    public final Context context;
    /**
     * Remains 0 when no onStart call preceded the response.
     */
    public long startTime;
    
    /**
     * The time the request started; it becomes req_ts in the event.
     */
    @Override
    public void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onEvent(Object data) {
        // Null passes this cast unchanged; a payload that is not a PostBannerAdsResponse throws
        // ClassCastException.
        handleResponse((PostBannerAdsResponse) data);
    }

    public void handleResponse(@Nullable PostBannerAdsResponse response) {
        // The base delegate gets the raw response, null included, before anything is filtered or
        // tracked.
        super.onEvent(response);
        if (response != null) {
            List placementsOrNull = response.getPlacements();
            if (placementsOrNull != null) {
                
                // Every placement, including one whose ads are all filtered out, yields exactly
                // one event.
                for (Object placementElement : placementsOrNull) {
                    BannerAdsPlacement placement = (BannerAdsPlacement) placementElement;
                    List ads = placement.getAds();
                    Collection validAds = new ArrayList();
                    Iterator adIterator = ads.iterator();
                    while (adIterator.hasNext()) {
                        Object adElement = adIterator.next();
                        ProductAd candidate = (BannerAd) adElement;
                        // Example: four banner ads, two of them missing an ad id, leave two valid
                        // ads, so two impressions are recorded and the event arrays have length
                        // two.
                        if (candidate.getAdId() != null && candidate.getProductId() != null)
                            validAds.add(adElement);
                    }

                    Iterator validIterator = validAds.iterator();

                    while (validIterator.hasNext()) {
                        Object validElement = validIterator.next();
                        ProductAd ad = (BannerAd) validElement;
                        if (ad.getAdId() != null) {
                            bridge.getAdManager().trackImpression(context, ad.getAdId(), ad.getMisc());
                        }
                    }

                    String rid = response.getRequestId();
                    if (rid == null) {
                        // A null request id is replaced so the request JSON is built from a
                        // non-null string.
                        rid = "";
                    }
                    JSONObject eventInfo = SponsoredAdsBridge.buildRequestJson(bridge, rid, placementId);
                    // Adds one array entry per valid ad to eventInfo in place.
                    SponsoredAdsBridge.attachAdInfo(bridge, eventInfo, (List) validAds, startTime);
                    MinevelSdk.shared.trackEvent("sponsored_ads_showed", eventInfo);
                }
            }
        }

    }

    public ProductAdsCallback(SdkDelegate delegate, SponsoredAdsBridge bridge, int placementId, Context context) {
        super(delegate);
        this.bridge = bridge;
        this.placementId = placementId;
        this.context = context;
    }

}
