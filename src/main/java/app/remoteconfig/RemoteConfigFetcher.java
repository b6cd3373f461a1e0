package app.remoteconfig;

import Ig.u_2;

import af.y_2;

import app.log.Logger;

import network.http.HttpClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import of.l_2;
import of.p_2;

import org.json.JSONObject;

import pf.g_2;
import pf.n_2;

/**
 * Downloads "<baseUrl>/<appId>.json" and retries failures with exponential backoff. A single Timer
 * holds the pending retry of the current cycle.
 */
public final class RemoteConfigFetcher {
    public double backoffBase;
    public int maxRetries = 3;
    public final HttpClient restClient;
    public Timer timer = new Timer();
    public String url;

    /**
     * The subclasses are shared singletons with no message or cause, so callers can tell them
     * apart by identity or type.
     */
    public static abstract class FetchException extends Exception {

        public static final class DecodeException extends FetchException {
            public static final DecodeException Instance = new DecodeException();

            public DecodeException() {
                super((g_2) null);
            }
        }

        public FetchException() {
        }

        public static final class InvalidUrlException extends FetchException {
            public static final InvalidUrlException Instance = new InvalidUrlException();

            public InvalidUrlException() {
                super((g_2) null);
            }
        }

        public static final class MissingDbackException extends FetchException {
            public static final MissingDbackException Instance = new MissingDbackException();

            public MissingDbackException() {
                super((g_2) null);
            }
        }

        public static final class MissingEndpointsException extends FetchException {
            public static final MissingEndpointsException Instance = new MissingEndpointsException();

            public MissingEndpointsException() {
                super((g_2) null);
            }
        }

        public static final class NoDataException extends FetchException {
            public static final NoDataException Instance = new NoDataException();

            public NoDataException() {
                super((g_2) null);
            }
        }

        public FetchException(g_2 defaultConstructorMarker) {
            this();
        }
    }

    public RemoteConfigFetcher(String baseUrl, String appId, HttpClient restClient, double backoffBase) {
        pf.l_2.e(baseUrl, "baseUrl");
        pf.l_2.e(appId, "appId");
        pf.l_2.e(restClient, "restClient");
        this.restClient = restClient;
        this.backoffBase = backoffBase;
        // For example, baseUrl "cfg" with appId "a1" gives "cfg/a1.json".
        this.url = baseUrl + "/" + appId + ".json";
    }

    public RemoteConfigFetcher(String baseUrl, String appId, HttpClient restClient, double backoffBase, int mask, g_2 defaultConstructorMarker) {
        // Bit 8 of mask selects the default backoffBase of 3.0 in place of the passed value.
        this(baseUrl, appId, restClient, (mask & 8) != 0 ? 3.0d : backoffBase);
    }

    public void fetchConfig(l_2<? super RemoteConfig, y_2> onSuccess, l_2<? super Throwable, y_2> onError) {
        pf.l_2.e(onSuccess, "response");
        pf.l_2.e(onError, "errorCallback");
        try {
            new URL(this.url);
        } catch (MalformedURLException e) {
            onError.invoke(FetchException.InvalidUrlException.Instance);
        }
        // Cancelling drops any retry still pending from an earlier call, so only the latest call's
        // cycle keeps running. A cancelled Timer cannot schedule again, so it is replaced.
        this.timer.cancel();
        this.timer = new Timer();
        fetch(onSuccess, onError, 0);
    }

    /**
     * Every failure path below goes through scheduleRetry with this attempt number: no body, a
     * decode error, missing endpoints, a blank dback or a transport error.
     */
    public final void fetch(l_2<? super RemoteConfig, y_2> onSuccess, l_2<? super Throwable, y_2> onError, int attempt) {
        final class ResponseCallback extends n_2 implements p_2 {
            ResponseCallback() {
                super(2);
            }

            public final void handleResult(JSONObject result, Map headers) {
                if (result == null) {
                    Logger.INSTANCE.log("No data for remote config");
                    RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, FetchException.NoDataException.Instance);
                    return;
                }
                RemoteConfig config;
                try {
                    RemoteConfig.Companion companion = RemoteConfig.Companion;
                    String json = result.toString();
                    pf.l_2.d(json, "result.toString()");
                    config = companion.fromJson(json);
                } catch (Exception e) {
                    Logger.INSTANCE.logException(e, "Failed to decode remote config");
                    RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, FetchException.DecodeException.Instance);
                    return;
                }
                EndpointsConfig endpoints = config.getEndpoints();
                if (endpoints == null) {
                    Logger.INSTANCE.log("Failed to decode endpoints");
                    RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, FetchException.MissingEndpointsException.Instance);
                    return;
                }
                // The config is only accepted when the dback endpoint is present and not blank
                String dback = endpoints.getDback();
                if (dback != null && !u_2.Z(dback)) {
                    onSuccess.invoke(config);
                    return;
                }
                Logger.INSTANCE.log("Failed to decode dback");
                RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, FetchException.MissingDbackException.Instance);
            }

            @Override
            public Object invoke(Object result, Object headers) {
                handleResult((JSONObject) result, (Map) headers);
                return y_2.a;
            }
        }
        final class ErrorCallback extends n_2 implements of.l_2 {
            ErrorCallback() {
                super(1);
            }

            public final void handleError(Throwable error) {
                pf.l_2.e(error, "error");
                Logger.INSTANCE.logException(error, "Failed to request remote config");
                RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, error);
            }

            @Override
            public Object invoke(Object error) {
                handleError((Throwable) error);
                return y_2.a;
            }
        }
        HttpClient.HttpClientDefaults.getDefault$default(this.restClient, this.url, null, new ResponseCallback(), new ErrorCallback(), null, null, 48, null);
    }

    public final void scheduleRetry(l_2<? super RemoteConfig, y_2> onSuccess, l_2<? super Throwable, y_2> onError, int attempt, Throwable error) {
        // With maxRetries 3 and backoffBase 3.0, retries wait 3 s, 9 s and 27 s. The fourth
        // failure goes to onError, carrying that last failure.
        if (attempt < this.maxRetries) {
            // Exponential backoff: backoffBase^(attempt + 1) seconds
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's thread, so the retried request is started from
                    // there.
                    RemoteConfigFetcher.access$fetch(RemoteConfigFetcher.this, onSuccess, onError, attempt + 1);
                }
            }, (long) (Math.pow(this.backoffBase, (double) (attempt + 1)) * ((double) 1000)));
        } else {
            onError.invoke(error);
        }
    }

    /**
     * Static bridges that let the local callback classes and the TimerTask reach these members.
     */
    public static final void access$scheduleRetry(RemoteConfigFetcher fetcher, l_2<? super RemoteConfig, y_2> onSuccess, l_2<? super Throwable, y_2> onError, int attempt, Throwable error) {
        fetcher.scheduleRetry(onSuccess, onError, attempt, error);
    }

    public static final void access$fetch(RemoteConfigFetcher fetcher, l_2<? super RemoteConfig, y_2> onSuccess, l_2<? super Throwable, y_2> onError, int attempt) {
        fetcher.fetch(onSuccess, onError, attempt);
    }
}
