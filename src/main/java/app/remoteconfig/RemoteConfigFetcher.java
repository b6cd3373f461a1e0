/*
 * Fetches the remote configuration over HTTP and accepts it only once it parses and carries a
 * non-blank device backend endpoint. fetchConfig checks the URL, replaces the Timer and starts
 * attempt 0. fetch sends the request and routes either the body or the error into scheduleRetry,
 * which queues the next attempt on the Timer or cancels it and reports the last error. onSuccess
 * and onError are carried unchanged through every attempt, so each attempt ends in onSuccess,
 * another scheduled attempt, or onError.
 */
package app.remoteconfig;

import kotlin.text.StringsKt;

import kotlin.Unit;

import app.log.Logger;

import network.http.HttpClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Downloads "<baseUrl>/<appId>.json" and retries failures with exponential backoff. A single Timer
 * holds the pending retry of the current cycle; it is cancelled, and its thread ends, once the
 * cycle succeeds or gives up.
 */
public final class RemoteConfigFetcher {
    /**
     * Base of the backoff delay in seconds; callers of the four-argument constructor choose it,
     * and the default-argument constructor falls back to 3.0.
     */
    public double backoffBase;
    /**
     * Counts retries after the first request: attempts run from 0 up to maxRetries, so 3 allows
     * four requests in total.
     */
    public int maxRetries = 3;
    public final HttpClient restClient;
    /**
     * Replaced on each fetchConfig call, because a cancelled Timer cannot schedule tasks again.
     */
    public Timer timer = new Timer();
    public String url;

    /**
     * Failure reasons handed to onError once retries run out. Each subclass exposes one shared
     * Instance, so the same object is reported every time that reason ends a cycle.
     */
    public static abstract class FetchException extends Exception {

        public static final class DecodeException extends FetchException {
            public static final DecodeException Instance = new DecodeException();

            public DecodeException() {
                super((DefaultConstructorMarker) null);
            }
        }

        public FetchException() {
        }

        public static final class InvalidUrlException extends FetchException {
            public static final InvalidUrlException Instance = new InvalidUrlException();

            public InvalidUrlException() {
                super((DefaultConstructorMarker) null);
            }
        }

        public static final class MissingDbackException extends FetchException {
            public static final MissingDbackException Instance = new MissingDbackException();

            public MissingDbackException() {
                super((DefaultConstructorMarker) null);
            }
        }

        public static final class MissingEndpointsException extends FetchException {
            public static final MissingEndpointsException Instance = new MissingEndpointsException();

            public MissingEndpointsException() {
                super((DefaultConstructorMarker) null);
            }
        }

        public static final class NoDataException extends FetchException {
            public static final NoDataException Instance = new NoDataException();

            public NoDataException() {
                super((DefaultConstructorMarker) null);
            }
        }

        public FetchException(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public RemoteConfigFetcher(String baseUrl, String appId, HttpClient restClient, double backoffBase) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(restClient, "restClient");
        this.restClient = restClient;
        this.backoffBase = backoffBase;
        // For example, baseUrl "base" and appId "app1" give "base/app1.json"; a trailing slash on
        // baseUrl is kept, giving a double slash.
        this.url = baseUrl + "/" + appId + ".json";
    }

    public RemoteConfigFetcher(String baseUrl, String appId, HttpClient restClient, double backoffBase, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Kotlin default-argument bridge: bit 8 of mask marks backoffBase as omitted, and 3.0 is
        // used in its place.
        this(baseUrl, appId, restClient, (mask & 8) != 0 ? 3.0d : backoffBase);
    }

    /**
     * Starts a new fetch cycle. The URL string is only parsed, not opened, so a malformed URL
     * fails at once with InvalidUrlException, and no request or retry follows.
     */
    public void fetchConfig(Function1<? super RemoteConfig, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        Intrinsics.checkNotNullParameter(onSuccess, "response");
        Intrinsics.checkNotNullParameter(onError, "errorCallback");
        try {
            new URL(this.url);
        } catch (MalformedURLException e) {
            this.timer.cancel();
            onError.invoke(FetchException.InvalidUrlException.Instance);
            return;
        }
        // Cancelling first drops any retry still pending from an earlier cycle; the new Timer then
        // serves this cycle only.
        this.timer.cancel();
        this.timer = new Timer();
        fetch(onSuccess, onError, 0);
    }

    /**
     * Runs one attempt. attempt counts from 0 and is captured by both callbacks, so scheduleRetry
     * can pick the next delay or give up.
     */
    public final void fetch(Function1<? super RemoteConfig, Unit> onSuccess, Function1<? super Throwable, Unit> onError, int attempt) {
        final class ResponseCallback extends Lambda implements Function2 {
            ResponseCallback() {
                super(2);
            }

            public final void handleResult(JSONObject result, Map headers) {
                // A null body counts as a failed attempt and is retried like a transport error.
                if (result == null) {
                    Logger.INSTANCE.log("No data for remote config");
                    RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, FetchException.NoDataException.Instance);
                    return;
                }
                RemoteConfig config;
                try {
                    String json = result.toString();
                    Intrinsics.checkNotNullExpressionValue(json, "result.toString()");
                    config = RemoteConfig.Companion.fromJson(json);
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
                String dback = endpoints.getDeviceBackendEndpoint();
                if (dback != null && !StringsKt.isBlank(dback)) {
                    // No retry is pending here, since the task that started this attempt has
                    // already run; cancelling just ends the cycle's Timer before reporting
                    // success.
                    RemoteConfigFetcher.this.timer.cancel();
                    onSuccess.invoke(config);
                    return;
                }
                Logger.INSTANCE.log("Failed to decode dback");
                RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, FetchException.MissingDbackException.Instance);
            }

            @Override
            public Object invoke(Object result, Object headers) {
                handleResult((JSONObject) result, (Map) headers);
                return Unit.INSTANCE;
            }
        }
        final class ErrorCallback extends Lambda implements Function1 {
            ErrorCallback() {
                super(1);
            }

            /**
             * Transport failures pass the client's own Throwable to scheduleRetry, so onError may
             * receive it rather than a FetchException.
             */
            public final void handleError(Throwable error) {
                Intrinsics.checkNotNullParameter(error, "error");
                Logger.INSTANCE.logException(error, "Failed to request remote config");
                RemoteConfigFetcher.access$scheduleRetry(RemoteConfigFetcher.this, onSuccess, onError, attempt, error);
            }

            @Override
            public Object invoke(Object error) {
                handleError((Throwable) error);
                return Unit.INSTANCE;
            }
        }
        // Hands the URL and both callbacks to the HTTP client; what happens next depends on which
        // callback it invokes.
        HttpClient.HttpClientDefaults.getDefault(this.restClient, this.url, null, new ResponseCallback(), new ErrorCallback(), null, null, 48, null);
    }

    /**
     * Chooses between another attempt and giving up. With backoffBase 3.0, failures of attempts 0,
     * 1 and 2 wait 3, 9 and 27 seconds before attempts 1, 2 and 3; a failure of attempt 3 goes to
     * onError with that attempt's error.
     */
    public final void scheduleRetry(Function1<? super RemoteConfig, Unit> onSuccess, Function1<? super Throwable, Unit> onError, int attempt, Throwable error) {
        if (attempt < this.maxRetries) {
            // Exponential backoff: backoffBase^(attempt + 1) seconds
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RemoteConfigFetcher.access$fetch(RemoteConfigFetcher.this, onSuccess, onError, attempt + 1);
                }
            }, (long) (Math.pow(this.backoffBase, attempt + 1) * 1000));
        } else {
            // Ends this cycle's Timer; the next fetchConfig call creates a fresh one.
            this.timer.cancel();
            onError.invoke(error);
        }
    }

    /**
     * Bridges used by the local callback classes; this one forwards to scheduleRetry unchanged.
     */
    public static final void access$scheduleRetry(RemoteConfigFetcher fetcher, Function1<? super RemoteConfig, Unit> onSuccess, Function1<? super Throwable, Unit> onError, int attempt, Throwable error) {
        fetcher.scheduleRetry(onSuccess, onError, attempt, error);
    }

    /**
     * Lets the TimerTask scheduled in scheduleRetry start the next attempt through fetch.
     */
    public static final void access$fetch(RemoteConfigFetcher fetcher, Function1<? super RemoteConfig, Unit> onSuccess, Function1<? super Throwable, Unit> onError, int attempt) {
        fetcher.fetch(onSuccess, onError, attempt);
    }
}
