/*
 * Receives a JSON result; InboxRequestClient passes null when a request fails.
 */
package app.inbox;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject response);
}
