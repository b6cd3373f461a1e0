/*
 * Rewrites the user_agent field of inbound JSON passing through JsBridge. When the key is present
 * and the current provider is a SponsoredAdsBridge with a non-null generateUserAgent result, that
 * value replaces the field in place; otherwise the object is returned unchanged.
 */
package ads.bridge;

import ads.AdsProvider;

import js.JsBridge;

import org.json.JSONException;
import org.json.JSONObject;

import minevel.core.MinevelSdk;

public final class UserAgentInterceptor implements JsBridge.JsonInterceptor {
    @Override
    public JSONObject intercept(JSONObject inboundJson) throws JSONException {
        if (inboundJson != null && inboundJson.has("user_agent")) {
            AdsProvider provider = MinevelSdk.shared.getRmn();
            SponsoredAdsBridge bridge = provider instanceof SponsoredAdsBridge ? (SponsoredAdsBridge) provider : null;
            if (bridge != null) {
                String userAgent = bridge.generateUserAgent();
                if (userAgent != null) {
                    inboundJson.put("user_agent", userAgent);
                }
            }
        }

        return inboundJson;
    }
}
