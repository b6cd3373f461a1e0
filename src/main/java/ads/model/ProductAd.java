/*
 * Base model for a sponsored product ad, read from and written to org.json objects and extended by
 * BannerAd. The PARSER requires product_id and fills the other fields with org.json defaults,
 * logging and returning null when reading fails. Identity is defined by the JSON text: toString
 * renders toJson, and equals and hashCode compare that text. A subclass that overrides toJson
 * therefore changes all three at once.
 */
package ads.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAd {

    public static final ProductAdParser PARSER = new ProductAdParser(null);

    public static final class ProductAdParser {

        public ProductAdParser(DefaultConstructorMarker marker) {
            this();
        }

        public ProductAdParser() {
        }

        public final ProductAd parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            try {
                // product_id is the one required key. Without it getString throws, and the catch
                // logs the input and returns null.
                String productId = json.getString("product_id");
                // Missing optional keys become "" for strings and 0 for numbers.
                String advertiserId = json.optString("advertiser_id");
                int campaignId = json.optInt("campaign_id");
                String adId = json.optString("ad_id");
                int position = json.optInt("position");
                String misc = json.optString("misc");
                return new ProductAd(advertiserId, campaignId, adId, productId, position, misc);
            } catch (Throwable e) {
                Logger.INSTANCE.error(e, "parse ProductAd failed: %s", json);
                return null;
            }
        }

    }

    public final String adId;

    public final String advertiserId;

    public final int campaignId;

    public final String misc;

    public final int position;

    public final String productId;

    public ProductAd(String advertiserId, int campaignId, String adId, String productId, int position, String misc) {
        this.advertiserId = advertiserId;
        this.campaignId = campaignId;
        this.adId = adId;
        this.productId = productId;
        this.position = position;
        this.misc = misc;
    }

    public final String getAdId() {
        return this.adId;
    }

    public final String getAdvertiserId() {
        return this.advertiserId;
    }

    public final int getCampaignId() {
        return this.campaignId;
    }

    public final String getMisc() {
        return this.misc;
    }

    public final int getPosition() {
        return this.position;
    }

    public final String getProductId() {
        return this.productId;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("advertiser_id", this.advertiserId)
                    .put("campaign_id", this.campaignId)
                    .put("ad_id", this.adId)
                    .put("position", this.position)
                    .put("product_id", this.productId)
                    .put("misc", this.misc);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The exact runtime class must match, so a ProductAd never equals a BannerAd with the same
        // shared fields. A null other fails here, so the other.toString call below never sees
        // null.
        if (!Intrinsics.areEqual(getClass(), other != null ? other.getClass() : null)) {
            return false;
        }
        return Intrinsics.areEqual(toString(), other.toString());
    }

    public int hashCode() {
        // This stays consistent with equals because both use the same JSON string.
        return toString().hashCode();
    }

    public String toString() {
        // toJson rethrows JSONException unchecked, so a failure there also surfaces from toString,
        // equals and hashCode.
        String jsonString = toJson().toString();
        Intrinsics.checkNotNullExpressionValue(jsonString, "toJson().toString()");
        return jsonString;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
