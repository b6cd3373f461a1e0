/*
 * Stands in for the inbox API until the SDK is set up. Request calls log through ensureReady and
 * report ModuleNotInitialized to their delegate. Queries return empty results, and a few setters
 * keep their value in nullable fields. restoreState later hands each non-null field to an
 * InboxBridge and resets all of them to null. currentActivity is held weakly and is only read in
 * the methods shown.
 */
package app.inbox.bridge;

import app.inbox.InboxApi;
import minevel.core.ErrorCode;
import minevel.core.SdkDelegate;
import app.inbox.InboxMessage;
import app.log.Logger;

import android.app.Activity;
import android.net.Uri;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import minevel.MinevelSdk;

// Keeps settings made before the SDK is ready and replays them once it is.
public final class DeferredState implements InboxApi {

    /**
     * Null means nothing was recorded; restoreState replays only non-null fields.
     */
    public Integer inboxRecordLimit;
    public Boolean inAppCampaignVisible;
    public Boolean pushStorageEnabled;
    public Long maxStoredNotifications;
    /**
     * A weak reference, so keeping it here does not hold the activity alive; restoreState skips it
     * once collected.
     */
    public WeakReference currentActivity;
    public Uri openedUri;

    @Override
    public void submitRequestWithId(String api, String userId, JSONObject parameters, SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        ensureReady();
        // Callers see the rejection, then the end of the request.
        SdkDelegate.onError$default(asyncResult, ErrorCode.ModuleNotInitialized, null, null, 6, null);
        asyncResult.onStop();
    }

    /**
     * Most methods here call this; it only delegates to the SDK's not-initialized logging.
     */
    public final void ensureReady() {
        MinevelSdk.Companion.logNotInitialized();
    }

    @Override
    public void recordRecommendation(String scenarioId, String modelId, String productId, String recommendationId) {
        Intrinsics.checkNotNullParameter(scenarioId, "scenarioId");
        Intrinsics.checkNotNullParameter(modelId, "modelId");
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(recommendationId, "recommendationId");
        ensureReady();
    }

    @Override
    public void fetchInboxMessages(SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        ensureReady();
        // Same rejection as submitRequestWithId; the mask 6 leaves the last two arguments of
        // onError at their Kotlin defaults.
        SdkDelegate.onError$default(asyncResult, ErrorCode.ModuleNotInitialized, null, null, 6, null);
        asyncResult.onStop();
    }

    @Override
    public void updateInboxRecordLimit(int limit) {
        // Unlike the request methods, this setter skips ensureReady; a later call overwrites an
        // earlier limit.
        Logger.INSTANCE.debug("updateInboxRecordLimit but not ready: %d", limit);
        inboxRecordLimit = limit;
    }

    @Override
    public void deleteStoredNotificationAtIndex(int index) {
        // The index is dropped, so deletions made now are not replayed.
        ensureReady();
    }

    @Override
    public void enablePushNotificationStorage() {
        Logger.INSTANCE.debug("enablePushNotificationStorage but not ready");
        // Only TRUE is ever stored; nothing here records a disable.
        pushStorageEnabled = Boolean.TRUE;
        ensureReady();
    }

    @Override
    public String getStoredNotificationString() {
        ensureReady();
        // Nothing is queued, and no stored data is returned until the SDK is ready.
        return "";
    }

    @Override
    public InboxMessage[] getInboxes(boolean getUnread, boolean getRead, boolean getDeleted) {
        ensureReady();
        return new InboxMessage[0];
    }

    @Override
    public void submitRequest(String api, JSONObject parameters, SdkDelegate asyncResult) {
        Intrinsics.checkNotNullParameter(asyncResult, "asyncResult");
        ensureReady();
        SdkDelegate.onError$default(asyncResult, ErrorCode.ModuleNotInitialized, null, null, 6, null);
        asyncResult.onStop();
    }

    @Override
    public void setMaxNumStoredNotifications(long max) {
        Logger.INSTANCE.debug("setMaxNumStoredNotifications but not ready: %d", max);
        // Only the last value is kept for replay.
        maxStoredNotifications = max;
    }

    @Override
    public void deleteStoredNotifications() {
        ensureReady();
    }

    public final void storeOpenedUri(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Logger.INSTANCE.debug("handleUriOpened but not ready: %s", uri);
        // Only the latest URI is kept, so an earlier one opened before readiness is never
        // replayed.
        openedUri = uri;
    }

    public final void restoreState(InboxBridge sdk) {
        // Replays in a fixed order: push storage, max stored count, record limit, in-app
        // visibility, current activity, then the opened URI.
        Intrinsics.checkNotNullParameter(sdk, "sdk");

        // areEqual against TRUE treats null and FALSE alike, so storage is enabled only after
        // enablePushNotificationStorage was called.
        if (Intrinsics.areEqual(Boolean.TRUE, pushStorageEnabled)) {
            Logger.INSTANCE.debug("restore enablePushNotificationStorage: %b", pushStorageEnabled);
            sdk.enablePushNotificationStorage();
        }
        // Each field is cleared whether or not it was replayed, so a second restoreState replays
        // nothing.
        pushStorageEnabled = null;

        Number maxStoredNumber = maxStoredNotifications;
        if (maxStoredNumber != null) {
            long maxStored = maxStoredNumber.longValue();
            Logger.INSTANCE.debug("restore maxStoredNotifications: %d", maxStoredNotifications);
            sdk.setMaxNumStoredNotifications(maxStored);
        }
        maxStoredNotifications = null;

        Number inboxRecordLimitNumber = inboxRecordLimit;
        if (inboxRecordLimitNumber != null) {
            int inboxRecordLimit = inboxRecordLimitNumber.intValue();
            Logger.INSTANCE.debug("restore inboxRecordLimit: %d", this.inboxRecordLimit);
            sdk.updateInboxRecordLimit(inboxRecordLimit);
        }
        inboxRecordLimit = null;

        Boolean storedVisible = inAppCampaignVisible;
        if (storedVisible != null) {
            boolean inAppCampaignVisible = storedVisible.booleanValue();
            Logger.INSTANCE.debug("restore inAppCampaignVisible: %b", this.inAppCampaignVisible);
            sdk.setInAppCampaignVisible(inAppCampaignVisible);
        }

        inAppCampaignVisible = null;

        WeakReference activityRef = currentActivity;
        if (activityRef != null) {
            // get() returns null once the activity is collected; nothing is replayed, but the
            // field is still cleared.
            Activity activity = (Activity) activityRef.get();
            if (activity != null) {
                // A finishing or destroyed activity is only logged and not handed to the bridge.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Logger.INSTANCE.debug("restore inAppCurrActivity: %s", activity);
                    sdk.setCurrentActivity(activity);
                } else {
                    Logger.INSTANCE.debug("restore inAppCurrActivity but is finishing or destroyed: %s", activity);
                }
            }
        }

        currentActivity = null;

        Uri uri = openedUri;
        if (uri != null) {
            Logger.INSTANCE.debug("restore openedUri: %s", uri);
            sdk.handleUriOpened(uri);
        }

        openedUri = null;
    }

    public final void storeInAppCampaignVisible(boolean visible) {
        Logger.INSTANCE.debug("setInAppCampaignVisible but not ready: %b", visible);
        // Both values are replayed: storeInAppCampaignVisible(false) leads restoreState to call
        // setInAppCampaignVisible(false), unlike push storage, where only TRUE counts.
        inAppCampaignVisible = visible;
    }
}
