package app.coordinator;

import android.content.Context;
import android.content.Intent;

import app.log.Logger;
import app.remoteconfig.RemoteConfig;

import com.minevel.aiqua.sdk.NotificationJobIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push booster: while the remote config enables it, user-server requests ask for push
 * notifications (pushNotifications=1), and the ones the answer carries under "pushNotifications"
 * are shown as pushes from the booster source, at most pbMaxCampaigns per answer.
 */
public final class PushAmplification {
    /** Whether user-server requests ask for push-booster notifications. */
    public static volatile boolean requestParams;
    public static volatile int maxCampaigns = 1;

    private PushAmplification() {
    }

    /** Takes the push-booster settings of a freshly fetched remote config. */
    public static void apply(Context context, RemoteConfig config) {
        requestParams = config.isEnablePushBooster();
        maxCampaigns = config.getPbMaxCampaigns();
        Logger.debug("push booster: enabled=%b, max=%d", requestParams, maxCampaigns);
    }

    /** Shows the push-booster notifications of a user-server answer. */
    public static void process(Context context, JSONObject response) {
        JSONArray messages = response.optJSONArray("pushNotifications");
        if (!requestParams || messages == null) {
            return;
        }
        for (int i = 0; i < messages.length() && i < maxCampaigns; i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) {
                continue;
            }
            Intent intent = new Intent(context, NotificationJobIntentService.class);
            intent.setAction("QG");
            intent.putExtra("message", message.toString());
            intent.putExtra("aiq_push_source_key", "aiq_source_push_booster");
            NotificationJobIntentService.enqueueIntent(context, intent);
        }
    }
}
