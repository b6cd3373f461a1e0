package request;

import java.util.List;
import java.util.Map;

/**
 * Outcome of one RequestBuilder.execute(). A code of -1 means no HTTP status was received; the
 * response text then names the failure (see RequestBuilder.execute).
 */
public final class HttpResponse {
    private final int code;
    private final String responseText;
    private final Map<String, List<String>> headers;

    public HttpResponse(int code, String responseText, Map<String, List<String>> headers) {
        this.code = code;
        this.responseText = responseText;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    /** The body (the error body for a non-2xx status), or the failure name when the code is -1. */
    public String getResponseText() {
        return responseText;
    }

    /** Response headers by case-insensitive name; empty when the code is -1. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
