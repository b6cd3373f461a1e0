/*
 * Forwards each InboxApi call to an SdkCoordinator, some through the instance field and some
 * through static SdkCoordinator methods. Apart from null checks on parameters, it adds no logic of
 * its own. Extra entry points cover the current activity, in-app visibility, opened URIs, realtime
 * campaign JSON and pausing in-app; DeferredState.restoreState uses several of them. The companion
 * attaches a recommendation bridge to a WebView.
 */
package app.inbox.bridge;

import app.inbox.InboxApi;
import minevel.core.SdkDelegate;
import app.coordinator.SdkCoordinator;
import app.inapp.util.RecommendationBridge;
import app.inbox.InboxMessage;
import lifecycle.ForegroundListener;
import app.log.Logger;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class InboxBridge implements InboxApi {

    public static final Companion Companion = new Companion(null);
    /**
     * Final, so one bridge always forwards to the same coordinator.
     */
    public final SdkCoordinator coordinator;

    public final ForegroundListener listener;

    public InboxBridge(SdkCoordinator coordinator) {
        Intrinsics.checkNotNullParameter(coordinator, "coordinator");
        this.coordinator = coordinator;
        // On foreground a session starts (launch events, profile refresh) and on background
        // pending events are flushed. This has an effect only once whoever calls getListener
        // registers it.
        this.listener = new ForegroundListener() {

            @Override
            public void onForeground() {
                coordinator.startSession();
            }

            @Override
            public void onBackground() {
                coordinator.flushPendingEvents();
            }
        };
    }

    @Override
    public void updateInboxRecordLimit(int limit) {
        // A static call, so the limit goes to SdkCoordinator as a whole and not through the
        // coordinator field.
        SdkCoordinator.setInboxRecordLimit(limit);
    }

    @Override
    public void deleteStoredNotificationAtIndex(int index) {
        coordinator.removeStoredNotification(index);
    }

    @Override
    public void enablePushNotificationStorage() {
        coordinator.enablePushNotificationStorage();
    }

    @Override
    public void recordRecommendation(String scenarioId, String modelId, String productId, String recommendationId) {
        Intrinsics.checkNotNullParameter(scenarioId, "scenarioId");
        Intrinsics.checkNotNullParameter(modelId, "modelId");
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(recommendationId, "recommendationId");
        coordinator.trackRecommendationClick(scenarioId, modelId, productId, recommendationId);
    }

    @Override
    public void fetchInboxMessages(final SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        // Results and errors reach asyncResult only through the coordinator.
        coordinator.loadNotifications(asyncResult);
    }

    public final ForegroundListener getListener() {
        // The field is final, so every call returns the same object and registering and
        // unregistering can use it alike.
        return listener;
    }

    @Override
    public String getStoredNotificationString() {
        return coordinator.getStoredNotificationString();
    }

    @Override
    public InboxMessage[] getInboxes(boolean getUnread, boolean getRead, boolean getDeleted) {
        // Static, like updateInboxRecordLimit; the three flags are passed on unchanged.
        return SdkCoordinator.getInboxMessages(getUnread, getRead, getDeleted);
    }

    @Override
    public void submitRequestWithId(String api, String userId, JSONObject parameters, SdkDelegate asyncResult) throws JSONException {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        // Shares getRecommendation with submitRequest, which passes null as the user id; any
        // JSONException propagates to the caller.
        coordinator.getRecommendation(api, userId, parameters, asyncResult);
    }

    public final void setCurrentActivity(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Static; DeferredState replays a stored activity here only if it is neither finishing nor
        // destroyed.
        SdkCoordinator.handleActivityResume(activity);
    }

    public final void setInAppCampaignVisible(boolean value) {
        // Both true and false are passed on, matching what DeferredState replays.
        coordinator.setInAppEnabled(value);
    }

    @Override
    public void setMaxNumStoredNotifications(long max) {
        coordinator.setMaxStoredNotifications(max);
    }

    @Override
    public void submitRequest(String api, JSONObject parameters, SdkDelegate asyncResult) throws JSONException {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        coordinator.getRecommendation(api, null, parameters, asyncResult);
    }

    public final void pauseInApp() {
        // Not part of InboxApi, so DeferredState keeps no equivalent for it.
        coordinator.hideInAppCampaigns();
    }

    @Override
    public void deleteStoredNotifications() {
        coordinator.clearStoredNotifications();
    }

    public final void handleUriOpened(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        coordinator.handleUri(uri);
    }

    public final void handleNotification(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // Also outside InboxApi; a notification that arrives before readiness has no stored
        // counterpart in DeferredState.
        coordinator.handleRealtimeCampaign(jsonObject);
    }

    public static final class Companion {

        public Companion() {
        }

        public final void enableWebViewBridge(WebView webView) {
            Intrinsics.checkNotNullParameter(webView, "webView");
            // A WebView without a context gets only a warning and no bridge.
            if (webView.getContext() == null) {
                Logger.INSTANCE.warn("enable WebView bridge but no context");
            } else {
                // Every WebView is attached to the same shared RecommendationBridge instance.
                RecommendationBridge.instance.attachBridge(webView);
            }
        }

        public Companion(DefaultConstructorMarker marker) {
            // The Kotlin marker constructor just delegates and is used for the static Companion
            // field.
            this();
        }
    }
}
