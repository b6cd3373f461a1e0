/*
 * Groups the banner ads returned for one placement id and converts the group to and from org.json.
 * The PARSER reads placement_id and the ads array, hands each element to BannerAd.PARSER and keeps
 * only the ads that parse. toJson reverses this by calling each ad's own toJson. Equality and
 * hashing cover the id and the ordered ad list, so two placements match only when their ads match
 * one for one in the same order.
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

public final class BannerAdsPlacement {

    public static final BannerAdsPlacementParser PARSER = new BannerAdsPlacementParser(null);

    public static final class BannerAdsPlacementParser {

        public BannerAdsPlacementParser(DefaultConstructorMarker marker) {
            this();
        }

        public BannerAdsPlacementParser() {
        }

        public final BannerAdsPlacement parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            // A missing or non-numeric placement_id becomes 0.
            int placementId = json.optInt("placement_id");
            JSONArray jsonArray = json.optJSONArray("ads");
            List<BannerAd> ads;
            if (jsonArray != null) {
                Intrinsics.checkNotNullExpressionValue(jsonArray, "optJSONArray(\"ads\")");
                ads = new ArrayList<>();
                int size = jsonArray.length();
                int i = 0;
                // An element that is not an object, or that lacks creative_id, parses to null and
                // is skipped, so [{"creative_id":1},{}] yields one ad.
                while (i < size) {
                    BannerAd ad = BannerAd.PARSER.parse(jsonArray.optJSONObject(i));
                    if (ad != null) {
                        ads.add(ad);
                    }
                    i++;
                }
            } else {
                // A missing ads key gives an empty list rather than null, because the constructor
                // rejects null.
                ads = CollectionsKt.emptyList();
            }
            return new BannerAdsPlacement(placementId, ads);
        }
    }

    public final List<BannerAd> ads;
    public final int placementId;

    public BannerAdsPlacement(int placementId, List<BannerAd> ads) {
        Intrinsics.checkNotNullParameter(ads, "ads");
        this.placementId = placementId;
        this.ads = ads;
    }

    public final List<BannerAd> getAds() {
        return this.ads;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("placement_id", this.placementId);
        JSONArray array = new JSONArray();
        for (BannerAd next : this.ads) {
            // Each ad goes through BannerAd's override of toJson, so creative_id, img_url and
            // redirect are written for every ad.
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
        if (!(other instanceof BannerAdsPlacement)) {
            return false;
        }
        BannerAdsPlacement bannerAdsPlacement = (BannerAdsPlacement) other;
        if (this.placementId != bannerAdsPlacement.placementId) {
            return false;
        }
        return Intrinsics.areEqual(this.ads, bannerAdsPlacement.ads);
    }

    public int hashCode() {
        // Example: placementId 7 with no ads gives 7 * 31 + 1 = 218, since an empty list hashes to
        // 1.
        return (Integer.hashCode(this.placementId) * 31) + this.ads.hashCode();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder().append("BannerAdsPlacement(placementId=").append(this.placementId).append(", ads=");
        return builder.append(this.ads).append(')').toString();
    }

}
