package request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidatorException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * One HTTP request over HttpURLConnection: a GET, or a POST of a JSON body (of none for a null
 * body). Timeouts are in seconds.
 */
public final class RequestBuilder {
    private static final int DEFAULT_TIMEOUT_SECONDS = 15;

    private final String method;
    private final String url;
    private final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private int readTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

    private RequestBuilder(String method, String url, byte[] body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public static RequestBuilder get(String url) {
        return new RequestBuilder("GET", url, null);
    }

    public static RequestBuilder post(String url, JSONObject body) {
        return new RequestBuilder("POST", url, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sets a request header; a later value for the same name replaces the earlier one. */
    public RequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RequestBuilder connectTimeout(int seconds) {
        connectTimeoutSeconds = seconds;
        return this;
    }

    public RequestBuilder readTimeout(int seconds) {
        readTimeoutSeconds = seconds;
        return this;
    }

    /**
     * Sends the request and reads the whole answer. Any HTTP status is returned with its body.
     * When no status is received the code is -1 and the text names the failure:
     * "MalformedURLException", "CertPathValidatorException" (certificate not trusted),
     * "IOException" (any other network failure) or "OutOfMemoryError". Other failures are
     * thrown.
     */
    public HttpResponse execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutSeconds * 1000);
            connection.setReadTimeout(readTimeoutSeconds * 1000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? null : readAll(in);
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null name.
                if (field.getKey() != null) {
                    responseHeaders.put(field.getKey(), field.getValue());
                }
            }
            return new HttpResponse(code, text, responseHeaders);
        } catch (MalformedURLException e) {
            return failure("MalformedURLException");
        } catch (IOException e) {
            return failure(hasCause(e, CertPathValidatorException.class) ? "CertPathValidatorException" : "IOException");
        } catch (OutOfMemoryError e) {
            return failure("OutOfMemoryError");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpResponse failure(String name) {
        return new HttpResponse(-1, name, Collections.<String, List<String>>emptyMap());
    }

    private static boolean hasCause(Throwable error, Class<? extends Throwable> type) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
