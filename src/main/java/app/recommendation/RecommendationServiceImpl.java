/*
 * Builds one JSON request per call, posts it, and turns the outcome into delegate callbacks. The
 * delegate sees onStart before the request goes out, then either onEvent or onError, and onStop
 * after either one.
 */
package app.recommendation;

import app.log.Logger;

import kotlin.Unit;

import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;

import network.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts recommendation requests to the recommendation endpoint of the remote config: the request
 * parameters plus appId, userId (the Minevel id), scenarioId and, when given, productId.
 */
public final class RecommendationServiceImpl implements RecommendationService {
    private final String url;
    private final String appId;
    private final Long minevelId;
    private final HttpClient httpClient;

    public RecommendationServiceImpl(String url, String appId, Long minevelId, HttpClient httpClient) {
        this.url = url;
        this.appId = appId;
        this.minevelId = minevelId;
        this.httpClient = httpClient;
    }

    @Override
    public void fetchRecommendation(String scenarioId, String productId, JSONObject parameters, SdkDelegate delegate)
            throws JSONException {
        // The parameters are copied through their text, so the caller's object is never changed.
        // The appId, userId, scenarioId and productId set below replace any keys of the same name
        // that it carried.
        JSONObject body = parameters == null ? new JSONObject() : new JSONObject(parameters.toString());
        body.put("appId", appId);
        // minevelId is a Long, so this call resolves to put(String, Object), and a null id leaves
        // userId out of the body.
        body.put("userId", minevelId);
        body.put("scenarioId", scenarioId);
        if (productId != null) {
            body.put("productId", productId);
        }
        Logger.debug("fetch recommendation: %s, %s", url, body);
        delegate.onStart();
        httpClient.post(url, null, body, (response, headers) -> {
            delegate.onEvent(response);
            delegate.onStop();
            return Unit.INSTANCE;
        }, error -> {
            Logger.warn(error, "fetch recommendation failed: %s", scenarioId);
            // Only an HttpStatusException carries a status code to map through ErrorCode.fromCode;
            // any other failure is reported as Unknown.
            ErrorCode code = error instanceof HttpClient.HttpStatusException
                    ? ErrorCode.fromCode(((HttpClient.HttpStatusException) error).statusCode)
                    : ErrorCode.Unknown;
            delegate.onError(code, error.getMessage(), error);
            delegate.onStop();
            return Unit.INSTANCE;
        }, null, null);
    }
}
