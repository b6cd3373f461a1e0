package app.recommendation;

import minevel.core.SdkDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product recommendations for a scenario, optionally around one product.
 */
public interface RecommendationService {
    /**
     * Asks for the recommendations; the delegate gets onStart, then the answer (a JSONObject with
     * items, recId, scenarioId, modelId) through onEvent or a failure through onError, then onStop.
     */
    void fetchRecommendation(String scenarioId, String productId, JSONObject parameters, SdkDelegate delegate)
            throws JSONException;
}
