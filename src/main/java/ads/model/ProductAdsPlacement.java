/*
 * Groups the product ads for one placement id and converts the group to and from org.json. The
 * PARSER builds each ad through ProductAd.PARSER and keeps only those that parse. toJson turns
 * each ad back with its own toJson inside an ads array. The ads list must not be null: the
 * constructor throws on null, and the parser substitutes an empty list when the ads key is absent.
 */
package ads.model;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductAdsPlacement {

    public static final ProductAdsPlacementParser PARSER = new ProductAdsPlacementParser(null);

    public static final class ProductAdsPlacementParser {

        public ProductAdsPlacementParser(DefaultConstructorMarker marker) {
            this();
        }

        public ProductAdsPlacementParser() {
        }

        public final ProductAdsPlacement parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            // A missing or non-numeric placement_id yields 0.
            int placementId = json.optInt("placement_id");
            JSONArray jsonArray = json.optJSONArray("ads");
            List<ProductAd> ads;
            if (jsonArray != null) {
                Intrinsics.checkNotNullExpressionValue(jsonArray, "optJSONArray(\"ads\")");
                ads = new ArrayList<>();
                int size = jsonArray.length();
                int i = 0;
                // Null results, from non-object elements or entries without product_id, are
                // skipped. Three entries with one missing product_id yield two ads, in their
                // original order.
                while (i < size) {
                    ProductAd ad = ProductAd.PARSER.parse(jsonArray.optJSONObject(i));
                    if (ad != null) {
                        ads.add(ad);
                    }
                    i++;
                }
            } else {
                ads = CollectionsKt.emptyList();
            }
            return new ProductAdsPlacement(placementId, ads);
        }
    }

    public final List<ProductAd> ads;
    public final int placementId;

    public ProductAdsPlacement(int placementId, List<ProductAd> ads) {
        Intrinsics.checkNotNullParameter(ads, "ads");
        this.placementId = placementId;
        this.ads = ads;
    }

    public final List<ProductAd> getAds() {
        return this.ads;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("placement_id", this.placementId);
        JSONArray array = new JSONArray();
        // Ads keep their list order in the output array, so parse followed by toJson preserves
        // ordering.
        for (ProductAd next : this.ads) {
            array.put(next.toJson());
        }
        JSONObject result = json.put("ads", array);
        Intrinsics.checkNotNullExpressionValue(result, "JSONObject()\n           \u2026         }\n            })");
        return result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProductAdsPlacement)) {
            return false;
        }
        ProductAdsPlacement productAdsPlacement = (ProductAdsPlacement) other;
        if (this.placementId != productAdsPlacement.placementId) {
            return false;
        }
        // Ads are compared as ordered lists through ProductAd.equals, that is, by their JSON text.
        return Intrinsics.areEqual(this.ads, productAdsPlacement.ads);
    }

    public int hashCode() {
        return (Integer.hashCode(this.placementId) * 31) + this.ads.hashCode();
    }

    public String toString() {
        return "ProductAdsPlacement(placementId=" + this.placementId + ", ads=" + this.ads + ')';
    }

}
