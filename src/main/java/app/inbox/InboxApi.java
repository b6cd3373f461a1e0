package app.inbox;

import org.json.JSONException;
import org.json.JSONObject;

import minevel.core.SdkDelegate;

/**
 * Inbox, stored-notification and recommendation calls of the SDK. InboxBridge serves them once
 * the SDK is ready; DeferredState stands in before that.
 */
public interface InboxApi {

    void updateInboxRecordLimit(int limit);

    /** Deletes the stored push notification at this index. */
    void deleteStoredNotificationAtIndex(int index);

    void enablePushNotificationStorage();

    void recordRecommendation(String scenarioId, String modelId, String productId, String recommendationId);

    /** Fetches the inbox from the user server; the delegate gets onEvent(null) once it is stored. */
    void fetchInboxMessages(SdkDelegate asyncResult);

    String getStoredNotificationString();

    InboxMessage[] getInboxes(boolean getUnread, boolean getRead, boolean getDeleted);

    void submitRequestWithId(String api, String userId, JSONObject parameters, SdkDelegate asyncResult) throws JSONException;

    void setMaxNumStoredNotifications(long max);

    void submitRequest(String api, JSONObject parameters, SdkDelegate asyncResult) throws JSONException;

    /** Deletes every stored push notification. */
    void deleteStoredNotifications();
}
