/*
 * Holds the retail media network section, a marketplace id and two strings, read from JSON by
 * Companion.fromJson and written back by toJson. fromJson swallows every parse failure and returns
 * null, which RemoteConfig stores as an absent section.
 */
package app.remoteconfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RetailMediaNetworkConfig {
    public static final Companion Companion = new Companion(null);
    public final String api;
    public final String event;
    public final int marketPlaceId;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Returns null for null input or for any Throwable while parsing. Otherwise missing keys
         * fall back to marketPlaceId 0 and empty api and event strings, so "{}" yields (0, "",
         * "").
         */
        public final RetailMediaNetworkConfig fromJson(String json) {
            RetailMediaNetworkConfig retailMediaNetworkConfig;
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    // The constructor takes marketPlaceId first, ahead of api and event, unlike
                    // the field declaration order.
                    retailMediaNetworkConfig = new RetailMediaNetworkConfig(obj.optInt("marketPlaceId"), obj.optString("api", ""), obj.optString("event", ""));
                } catch (Throwable e) {
                    retailMediaNetworkConfig = null;
                }
                if (retailMediaNetworkConfig != null) {
                    return retailMediaNetworkConfig;
                }
            }
            return null;
        }
    }

    public RetailMediaNetworkConfig(int marketPlaceId, String api, String event) {
        this.marketPlaceId = marketPlaceId;
        this.api = api;
        this.event = event;
    }

    public final String getApi() {
        return this.api;
    }

    public final String getEvent() {
        return this.event;
    }

    public final int getMarketPlaceId() {
        return this.marketPlaceId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RmnConfig(marketPlaceId=");
        sb.append(this.marketPlaceId);
        sb.append(", api=");
        sb.append(this.api);
        sb.append(", event=");
        sb.append(this.event);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds marketPlaceId, api and event with the multiply-by-31 pattern, where a null string
        // counts as 0. Worked example: id 2 with empty api and event gives (2*31 + 0)*31 + 0 =
        // 1922.
        int hashUpToMarketPlaceId = Integer.hashCode(this.marketPlaceId) * 31;
        int eventHash = 0;
        int hashUpToApi = (hashUpToMarketPlaceId + (this.api == null ? 0 : this.api.hashCode())) * 31;
        if (this.event != null) {
            eventHash = this.event.hashCode();
        }
        return hashUpToApi + eventHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetailMediaNetworkConfig)) {
            return false;
        }
        RetailMediaNetworkConfig retailMediaNetworkConfig = (RetailMediaNetworkConfig) obj;
        if (this.marketPlaceId != retailMediaNetworkConfig.marketPlaceId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.api, retailMediaNetworkConfig.api)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.event, retailMediaNetworkConfig.event)) {
            return false;
        }
        return true;
    }

    /**
     * A null api or event is dropped by put, and fromJson then reads the missing key back as an
     * empty string.
     */
    public final JSONObject toJson() {
        try {
            return new JSONObject().put("marketPlaceId", this.marketPlaceId).put("api", this.api).put("event", this.event);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
