package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import app.coordinator.SdkHelper;
import app.log.Logger;

import com.syleza.sdk.DataTrackingConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data-tracking choices (location, advertising id, automatic tracking of opened links), kept
 * in the SDK preferences. Saving them also reports them in the user details sent to the server.
 */
public final class UserDetailsStore {
    private final SharedPreferences prefs;
    private final EventTracker eventTracker;

    public UserDetailsStore(Context context, EventTracker eventTracker) {
        this.prefs = SdkHelper.getSdkPreferences(context);
        this.eventTracker = eventTracker;
    }

    /** The stored choices, defaults where none is stored; the result counts as loaded. */
    public DataTrackingConfig load() {
        DataTrackingConfig config = new DataTrackingConfig(
                prefs.getBoolean("collectLocation", false),
                prefs.getBoolean("collectAaid", true),
                prefs.getBoolean("autoTrackUriOpened", true));
        config.setLoaded(true);
        return config;
    }

    public void save(DataTrackingConfig config) {
        prefs.edit()
                .putBoolean("collectLocation", config.getCollectLocation())
                .putBoolean("collectAaid", config.getCollectAaid())
                .putBoolean("autoTrackUriOpened", config.getAutoTrackUriOpened())
                .apply();
        try {
            JSONObject details = new JSONObject();
            details.put("collectLocation", config.getCollectLocation());
            details.put("collectAaid", config.getCollectAaid());
            details.put("autoTrackUriOpened", config.getAutoTrackUriOpened());
            eventTracker.setUserDetails(details);
        } catch (JSONException e) {
            Logger.error(e, "report data tracking config failed: %s", config);
        }
    }
}
