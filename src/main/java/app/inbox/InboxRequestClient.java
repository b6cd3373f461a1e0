/*
 * Wraps the SDK coordinator in one shared client and turns its delegate callbacks into a
 * JsonCallback result: the response object on success, null on error.
 */
package app.inbox;

import app.coordinator.SdkCoordinator;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;

public final class InboxRequestClient {
    public static volatile InboxRequestClient instance;
    public static final Companion Companion = new Companion();
    public final SdkCoordinator repository;

    public InboxRequestClient(Context context) {
        repository = SdkCoordinator.getInstance(context);
    }

    /**
     * The response is cast to JSONObject, so any other type throws ClassCastException inside
     * onEvent; error details are dropped and only null reaches the caller.
     */
    public void sendRequest(String endpoint, JSONObject request, final JsonCallback completion) throws JSONException {
        repository.getRecommendation(endpoint, null, request,
            new SdkDelegate() {
                @Override
                public void onError(ErrorCode errorCode, String message, Throwable e) {
                    completion.onResult(null);
                }

                @Override
                public void onEvent(Object response) {
                    deliverJson((JSONObject) response);
                }

                public void deliverJson(JSONObject json) {
                    completion.onResult(json);
                }
            });
    }

    public static final class Companion {

        public InboxRequestClient obtain(Context context) {
            return getOrCreate(context, true);
        }

        /**
         * Uses double-checked locking on the volatile instance: only the call that creates the
         * client runs fetchConfig, and later calls ignore fetchRemoteConfig. obtain always passes
         * true.
         */
        public final InboxRequestClient getOrCreate(Context context, boolean fetchRemoteConfig) {
            InboxRequestClient client = instance;
            if (client == null) {
                synchronized (this) {
                    client = instance;
                    if (client == null) {
                        client = new InboxRequestClient(context.getApplicationContext());
                        instance = client;
                        // Fetch config only when a new instance is created
                        client.repository.fetchConfig(fetchRemoteConfig);
                    }
                }
            }
            return instance;
        }
    }
}
