package app.inapp.util;

import app.R;
import app.coordinator.SdkCoordinator;
import app.coordinator.SdkHelper;
import app.gif.Side;
import app.inapp.model.Campaign;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app tracking, sent through SdkCoordinator.trackEvent with the campaign's "notificationId",
 * and the API 35 insets hook of the in-app views.
 */
public final class EventTracker {
    private EventTracker() {
    }

    /**
     * Moves the view in by the root's system-bar and cutout insets, on top of the margins it had
     * before the first call, so edge-to-edge windows (API 35) do not draw it under the bars.
     */
    public static void applyInsets(View rootView, View view, Context context) {
        WindowInsets insets = rootView.getRootWindowInsets();
        if (insets == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Object tag = view.getTag(R.id.insetsBaseMargins);
        Rect base;
        if (tag instanceof Rect) {
            base = (Rect) tag;
        } else {
            base = new Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
            view.setTag(R.id.insetsBaseMargins, base);
        }
        params.setMargins(base.left + bars.left, base.top + bars.top, base.right + bars.right, base.bottom + bars.bottom);
        view.setLayoutParams(params);
    }

    /**
     * The side a badge stands on from its stored anchor: "topLeft" is LEFT, anything else RIGHT.
     */
    public static Side directionFor(String anchor) {
        return "topLeft".equals(anchor) ? Side.LEFT : Side.RIGHT;
    }

    /**
     * A collapse closes the campaign only when it is set to close on collapse.
     */
    public static boolean shouldTrackClose(Campaign campaign) {
        return campaign.isCloseOnCollapse();
    }

    public static void trackClose(Context context, Campaign campaign) {
        track(context, "qg_inapp_closed", campaign.getNotificationId(), null, null);
    }

    public static void trackClick(Context context, long notificationId) {
        track(context, "qg_inapp_clicked", notificationId, null, null);
    }

    public static void trackMessageClick(Context context, Campaign campaign) {
        SdkHelper.saveLastClickNotification(context, campaign.getNotificationId());
        track(context, "qg_inapp_clicked", campaign.getNotificationId(), "callToActionText", campaign.getMessage());
    }

    /**
     * state is "open" or "close".
     */
    public static void trackToggle(Context context, long notificationId, String state) {
        track(context, "qg_inapp_toggled", notificationId, "state", state);
    }

    /**
     * index is 1-based.
     */
    public static void trackActionClick(Context context, long notificationId, int index, String name) {
        try {
            JSONObject parameters = new JSONObject()
                    .put("notificationId", notificationId)
                    .put("buttonIndex", index)
                    .put("callToActionText", name);
            SdkCoordinator.getInstance(context).trackEvent("qg_inapp_clicked", parameters);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A custom event named by the campaign's content.
     */
    public static void logEvent(Context context, String eventName, long notificationId) {
        track(context, eventName, notificationId, null, null);
    }

    /**
     * A click on the campaign: tracked with the deep link it carries, which is then opened (with the campaign's
     * qgPayload as extras); an empty deep link opens nothing.
     */
    public static void trackCampaignEvent(Context context, Campaign campaign) throws JSONException {
        SdkHelper.saveLastClickNotification(context, campaign.getNotificationId());
        JSONObject parameters = new JSONObject()
                .put("notificationId", campaign.getNotificationId())
                .put("deepLink", campaign.getDeepLink());
        SdkCoordinator.getInstance(context).trackEvent("qg_inapp_clicked", parameters);
        SdkHelper.openDeepLink(context, campaign.getDeepLink(), campaign.getPayload() == null ? null : SdkHelper.toBundle(campaign.getPayload()));
    }

    public static void sendEvent(Context context, String eventName, long notificationId, int creativeType) {
        try {
            JSONObject parameters = new JSONObject()
                    .put("notificationId", notificationId)
                    .put("creativeType", creativeType);
            SdkCoordinator.getInstance(context).trackEvent(eventName, parameters);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void track(Context context, String eventName, long notificationId, String key, Object value) {
        try {
            JSONObject parameters = new JSONObject().put("notificationId", notificationId);
            if (key != null) {
                parameters.put(key, value);
            }
            SdkCoordinator.getInstance(context).trackEvent(eventName, parameters);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
