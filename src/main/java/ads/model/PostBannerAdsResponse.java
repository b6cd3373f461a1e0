/*
 * Wraps a banner-ads response: the placements that actually carry ads, the caller's request id and
 * the server's response id. The PARSER walks the placements array through
 * BannerAdsPlacement.PARSER, which in turn uses BannerAd.PARSER. Because of this, a bad ad or
 * placement is dropped at its own level and the whole response still parses. toJson rebuilds the
 * same nesting by calling each placement's toJson and adds request_id and response_id. Equality
 * and hashing combine the list and both ids with null-safe comparisons.
 */
package ads.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PostBannerAdsResponse {

    public static final PostBannerAdsResponseParser PARSER = new PostBannerAdsResponseParser(null);

    public static final class PostBannerAdsResponseParser {

        public PostBannerAdsResponseParser(DefaultConstructorMarker marker) {
            this();
        }

        public PostBannerAdsResponseParser() {
        }

        /**
         * requestId comes from the caller, not from the JSON, so the request_id key written by
         * toJson is not read back on reparse.
         */
        public final PostBannerAdsResponse parse(JSONObject json, String requestId) {
            if (json == null) {
                return null;
            }
            // A missing placements key is treated as an empty array, which gives an empty
            // placements list instead of null.
            JSONArray jsonArray = json.optJSONArray("placements") != null ? json.optJSONArray("placements") : new JSONArray();
            Intrinsics.checkNotNullExpressionValue(jsonArray, "json.optJSONArray(\"placements\") ?: JSONArray()");
            ArrayList bannerAdsPlacements = new ArrayList<>();
            int size = jsonArray.length();
            int i = 0;
            while (i < size) {
                BannerAdsPlacement bannerAdsPlacement = BannerAdsPlacement.PARSER.parse(jsonArray.optJSONObject(i));
                // Placements that are not objects, or whose ads were all missing or failed to
                // parse, are dropped, so every kept placement has at least one ad.
                if (bannerAdsPlacement != null && !bannerAdsPlacement.getAds().isEmpty()) {
                    bannerAdsPlacements.add(bannerAdsPlacement);
                }
                i++;
            }
            // response_id falls back to an empty string when absent.
            return new PostBannerAdsResponse(bannerAdsPlacements, requestId, json.optString("response_id"));
        }

    }

    public final List<BannerAdsPlacement> placements;
    public final String requestId;
    public final String responseId;

    public PostBannerAdsResponse(List<BannerAdsPlacement> placements, String requestId, String responseId) {
        Intrinsics.checkNotNullParameter(placements, "placements");
        this.placements = placements;
        this.requestId = requestId;
        this.responseId = responseId;
    }

    public final List<BannerAdsPlacement> getPlacements() {
        return this.placements;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (BannerAdsPlacement bannerAdsPlacement : this.placements) {
                array.put(bannerAdsPlacement.toJson());
            }
            // A null requestId or responseId leaves that key out of the output, because put with a
            // null value removes the key.
            JSONObject result = json.put("placements", array).put("request_id", this.requestId).put("response_id", this.responseId);
            Intrinsics.checkNotNullExpressionValue(result, "JSONObject()\n           \u2026response_id\", responseId)");
            return result;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PostBannerAdsResponse)) {
            return false;
        }
        PostBannerAdsResponse postBannerAdsResponse = (PostBannerAdsResponse) other;
        if (!Intrinsics.areEqual(this.placements, postBannerAdsResponse.placements)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.requestId, postBannerAdsResponse.requestId)) {
            return false;
        }
        return Intrinsics.areEqual(this.responseId, postBannerAdsResponse.responseId);
    }

    public int hashCode() {
        int result = this.placements.hashCode() * 31;
        String requestId = this.requestId;
        int i = 0;
        // Null ids contribute 0. With both ids null the result is placements.hashCode() * 961, for
        // example 961 for an empty list.
        int hashCode = (result + (requestId == null ? 0 : requestId.hashCode())) * 31;
        String responseId = this.responseId;
        if (responseId != null) {
            i = responseId.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        return "PostBannerAdsResponse(placements=" + this.placements + ", requestId=" + this.requestId + ", responseId=" + this.responseId + ')';
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
