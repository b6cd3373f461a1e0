/*
 * Wraps a product-ads response: placements holding ProductAd entries, the request id supplied by
 * the caller and the response id from the server. Parsing flows top-down through
 * ProductAdsPlacement.PARSER and ProductAd.PARSER. Each level returns null for input it cannot
 * read and the level above skips it, so one malformed ad costs only that ad. toJson mirrors the
 * nesting on the way out. Every list and id takes part in equals and hashCode, so two responses
 * match only when they hold the same placements in the same order and equal ids.
 */
package ads.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PostProductAdsResponse {

    public static final PostProductAdsResponseParser PARSER = new PostProductAdsResponseParser(null);

    public static final class PostProductAdsResponseParser {

        public PostProductAdsResponseParser(DefaultConstructorMarker marker) {
            this();
        }

        public PostProductAdsResponseParser() {
        }

        /**
         * Returns null only for a null object. Any other input yields a response, possibly with no
         * placements.
         */
        public final PostProductAdsResponse parse(JSONObject json, String requestId) {
            if (json == null) {
                return null;
            }
            JSONArray jsonArray = json.optJSONArray("placements") != null ? json.optJSONArray("placements") : new JSONArray();
            Intrinsics.checkNotNullExpressionValue(jsonArray, "json.optJSONArray(\"placements\") ?: JSONArray()");
            ArrayList productAdsPlacements = new ArrayList<>();
            int size = jsonArray.length();
            int i = 0;
            while (i < size) {
                ProductAdsPlacement productAdsPlacement = ProductAdsPlacement.PARSER.parse(jsonArray.optJSONObject(i));
                // Empty placements are filtered out: a placement whose ads array is missing, empty
                // or entirely unparseable is not kept.
                if (productAdsPlacement != null && !productAdsPlacement.getAds().isEmpty()) {
                    productAdsPlacements.add(productAdsPlacement);
                }
                i++;
            }
            // The requestId argument is stored as given, even when null. response_id defaults to
            // an empty string.
            return new PostProductAdsResponse(productAdsPlacements, requestId, json.optString("response_id"));
        }

    }

    public final List<ProductAdsPlacement> placements;
    public final String requestId;
    public final String responseId;

    public PostProductAdsResponse(List<ProductAdsPlacement> placements, String requestId, String responseId) {
        Intrinsics.checkNotNullParameter(placements, "placements");
        this.placements = placements;
        this.requestId = requestId;
        this.responseId = responseId;
    }

    public final List<ProductAdsPlacement> getPlacements() {
        return this.placements;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (ProductAdsPlacement productAdsPlacement : this.placements) {
                array.put(productAdsPlacement.toJson());
            }
            // A checked JSONException from any placement's toJson is rethrown unchecked, so this
            // method declares nothing. A null id drops its key from the result.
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
        if (!(other instanceof PostProductAdsResponse)) {
            return false;
        }
        PostProductAdsResponse postProductAdsResponse = (PostProductAdsResponse) other;
        if (!Intrinsics.areEqual(this.placements, postProductAdsResponse.placements)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.requestId, postProductAdsResponse.requestId)) {
            return false;
        }
        return Intrinsics.areEqual(this.responseId, postProductAdsResponse.responseId);
    }

    public int hashCode() {
        int result = this.placements.hashCode() * 31;
        String requestId = this.requestId;
        int i = 0;
        // Example: an empty placements list with requestId "r" gives (1 * 31 + 114) * 31 = 4495,
        // since "r".hashCode() is 114, plus the responseId hash.
        int hashCode = (result + (requestId == null ? 0 : requestId.hashCode())) * 31;
        String responseId = this.responseId;
        if (responseId != null) {
            i = responseId.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder().append("PostProductAdsResponse(placements=").append(this.placements).append(", ");
        return builder.append("requestId=").append(this.requestId).append(", responseId=").append(this.responseId).append(')').toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
