/*
 * Models a banner ad: a ProductAd plus a numeric creative id, an image URL and an optional
 * Redirect, read from and written back to org.json objects. The static PARSER turns one JSON
 * object into a BannerAd, passes the nested redirect to Redirect.PARSER, and returns null on any
 * failure. The product id handed to the superclass is the creative id as decimal text, so banners
 * share ProductAd's getters, equality and hashing.
 */
package ads.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class BannerAd extends ProductAd {

    public static final BannerAdParser PARSER = new BannerAdParser(null);

    public static final class BannerAdParser {

        public BannerAdParser(DefaultConstructorMarker marker) {
            this();
        }

        public BannerAdParser() {
        }

        public final BannerAd parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            try {
                // creative_id is the one required key: a missing or non-numeric value throws, and
                // the catch turns that into a logged null.
                int creativeId = json.getInt("creative_id");
                String advertiserId = json.optString("advertiser_id");
                int campaignId = json.optInt("campaign_id", 0);
                String adId = json.optString("ad_id");
                // The product id is not read from JSON, so creative_id 42 yields "42".
                String productId = String.valueOf(creativeId);
                String imgUrl = json.optString("img_url");
                Redirect redirect = Redirect.PARSER.parse(json.optJSONObject("redirect"));
                int position = json.optInt("position");
                String misc = json.optString("misc");
                return new BannerAd(advertiserId, campaignId, adId, productId, position, misc, creativeId, imgUrl, redirect);
            } catch (Throwable e) {
                Logger.INSTANCE.error(e, "parse BannerAd failed: %s", json);
                return null;
            }
        }

    }

    public final int creativeId;
    public final String imgUrl;
    public final Redirect redirect;

    public BannerAd(String advertiserId, int campaignId, String adId, String productId, int position, String misc, int creativeId, String imgUrl, Redirect redirect) {
        super(advertiserId, campaignId, adId, productId, position, misc);
        this.creativeId = creativeId;
        this.imgUrl = imgUrl;
        this.redirect = redirect;
    }

    @Override
    public JSONObject toJson() {
        try {
            // No product_id is written, and a reparse rebuilds it from creative_id. A null
            // redirect leaves its key out, because put with a null value removes the key.
            return new JSONObject()
                    .put("advertiser_id", getAdvertiserId())
                    .put("campaign_id", getCampaignId())
                    .put("ad_id", getAdId())
                    .put("creative_id", this.creativeId)
                    .put("img_url", this.imgUrl)
                    .put("redirect", this.redirect != null ? this.redirect.toJson() : null)
                    .put("position", getPosition())
                    .put("misc", getMisc());
        } catch (JSONException e) {
            // sneakyThrow itself throws, so the JSONException reaches callers unchecked; the throw
            // keyword only meets Java's rule that this path must end in a return or throw.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
