/*
 * Fetches the user's configuration JSON from a server endpoint kept in preferences, with a cached
 * copy as fallback. The two-argument constructor wires the cache and preference store and reads
 * the endpoint once. fetch builds a query URL through UrlBuilder, checks its syntax, then issues a
 * GET through HttpClient. A successful body is cached and then handed to the response callback. On
 * a null body or an error, any cached copy goes to response first and the error callback is still
 * called afterwards.
 */
package app.coordinator;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import app.log.DealCache;
import app.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import network.http.HttpClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import app.prefs.PreferenceStore;

public final class UserServer {
    /**
     * One shared UrlBuilder serves both the static buildUrl and fetch.
     */
    public static final UrlBuilder Companion = new UrlBuilder();

    public DealCache cacheStorage;

    public HttpClient restClient;
    public Application application;
    public PreferenceStore preferenceRepository;
    public String userServerUrl;

    /**
     * All fields stay null until assigned, so fetch ends at the MissingUrlException branch unless
     * userServerUrl is set.
     */
    public UserServer() {
    }

    public UserServer(Application application, HttpClient restClient) {
        this.application = application;
        this.restClient = restClient;
        this.cacheStorage = new DealCache(application);
        PreferenceStore preferenceStore = new PreferenceStore(application);
        this.preferenceRepository = preferenceStore;
        // The endpoint is read only here, so a later preference change takes effect only when a
        // new instance is built or the field is reassigned.
        this.userServerUrl = preferenceStore.getUserServerEndpoint();
    }

    public static String buildUrl(Context context, PreferenceStore preferenceRepository, String userServerUrl,
            boolean inApp, boolean geofencing, boolean pushNotifications, boolean exitPush) {
        return Companion.buildUrl(context, preferenceRepository, userServerUrl, inApp, geofencing, pushNotifications,
                exitPush);
    }

    public final JSONObject getCachedUser() {
        // This reads the same "user_server" key that saveCachedUser writes, and returns null when
        // nothing is stored there.
        return this.cacheStorage.getJson("user_server", null);
    }

    public final void saveCachedUser(JSONObject user) {
        // The third argument, 300, is passed to DealCache.put as given.
        this.cacheStorage.put("user_server", user, 300);
    }

    /**
     * On failure, both callbacks can fire for a single call: response with the cached user, then
     * error.
     */
    public void fetch(boolean inApp, boolean geofencing, final Function1 response, final Function1 error) {
        String userServerUrl = this.userServerUrl;
        // With no endpoint, no request is made and the caller receives the shared
        // MissingUrlException.
        if (userServerUrl == null) {
            Logger.INSTANCE.debug("user server url is null");
            error.invoke(UserServerException.MissingUrlException.INSTANCE);
            return;
        }
        UrlBuilder urlBuilder = Companion;
        Application application = this.application;
        PreferenceStore preferenceStore = this.preferenceRepository;
        // exitPush is "1" only while no first exit push is stored, that is, while the stored
        // value is empty. pushNotifications asks for the push booster's notifications.
        String url = urlBuilder.buildUrl(application, preferenceStore, userServerUrl, inApp, geofencing,
                PushAmplification.requestParams, preferenceStore.getFirstExitPush().length() == 0);
        // Constructing a URL only checks syntax; a malformed URL is reported as the same
        // MissingUrlException as a null endpoint, so callers cannot tell the two apart.
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            Logger.INSTANCE.error(e, "URL: " + url + " is invalid");
            error.invoke(UserServerException.MissingUrlException.INSTANCE);
            return;
        }
        // mask 16 lets the fifth argument (the null after the error callback) take its default value
        HttpClient.HttpClientDefaults.getDefault(this.restClient, url, null, new Function2() {
            // A null body counts as a failure, so FetchFailedException is sent to error even after
            // a cached user was delivered.
            public final void onResponse(JSONObject body, Map headers) {
                if (body == null) {
                    JSONObject cachedUser = UserServer.this.getCachedUser();
                    if (cachedUser != null) {
                        response.invoke(cachedUser);
                        Logger.INSTANCE.debug("User server fetching error, using cache data");
                    }
                    error.invoke(UserServerException.FetchFailedException.INSTANCE);
                    return;
                }
                // The cache is refreshed before the caller sees the body, so a getCachedUser call
                // made from the response callback already returns this body.
                UserServer.this.saveCachedUser(body);
                response.invoke(body);
            }

            @Override
            public Object invoke(Object p1, Object p2) {
                onResponse((JSONObject) p1, (Map) p2);
                return Unit.INSTANCE;
            }
        }, new Function1() {
            // Same cache fallback as the null-body case, but the actual Throwable is forwarded to
            // error instead of FetchFailedException.
            public final void onError(Throwable it) {
                JSONObject cachedUser = UserServer.this.getCachedUser();
                if (cachedUser != null) {
                    response.invoke(cachedUser);
                    Logger.INSTANCE.debug("User server fetching error, using cache data");
                }
                error.invoke(it);
            }

            @Override
            public Object invoke(Object p1) {
                onError((Throwable) p1);
                return Unit.INSTANCE;
            }
        }, null, 10, 16, null);
    }

    public static final class UrlBuilder {
        public final String buildUrl(Context context, PreferenceStore preferenceRepository, String userServerUrl,
                boolean inApp, boolean geofencing, boolean pushNotifications, boolean exitPush) {
            // "firstTime" is reported during the first day after the stored time
            boolean firstTime = System.currentTimeMillis() - preferenceRepository.getFirstOpenTime()
                    < TimeUnit.DAYS.toMillis(1L);
            // Booleans are encoded as "1" or "0", and Uri.Builder percent-encodes each value. For
            // example, a first open time 3 hours ago gives firstTime=1, while 30 hours ago gives
            // firstTime=0.
            return Uri.parse(userServerUrl).buildUpon().appendQueryParameter("device", "android")
                    .appendQueryParameter("appId", preferenceRepository.getAppId())
                    .appendQueryParameter("userId", String.valueOf(SdkHelper.getOrCreateUserId(context)))
                    .appendQueryParameter("inapp", inApp ? "1" : "0")
                    .appendQueryParameter("geofencing", geofencing ? "1" : "0")
                    .appendQueryParameter("pushNotifications", pushNotifications ? "1" : "0")
                    .appendQueryParameter("exitPush", exitPush ? "1" : "0")
                    .appendQueryParameter("firstTime", firstTime ? "1" : "0").toString();
        }
    }

    /**
     * Each subclass exposes a single INSTANCE built once, so its stack trace records class
     * initialization rather than where a failure happened.
     */
    public static abstract class UserServerException extends Exception {

        public static final class FetchFailedException extends UserServerException {

            public static final UserServerException.FetchFailedException INSTANCE = new UserServerException.FetchFailedException();

            public FetchFailedException() {
                super();
            }
        }
        public static final class MissingUrlException extends UserServerException {

            public static final UserServerException.MissingUrlException INSTANCE = new UserServerException.MissingUrlException();

            public MissingUrlException() {
                super();
            }
        }

        public UserServerException() {
        }

    }


}
