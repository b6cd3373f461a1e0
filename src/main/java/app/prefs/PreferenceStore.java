package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.coordinator.SdkHelper;
import app.geofence.GeofenceConfig;
import app.remoteconfig.AnalyticsConfig;
import app.remoteconfig.CymeNiaConfig;
import app.remoteconfig.DataCollectorConfig;
import app.remoteconfig.EventLimits;
import app.remoteconfig.RecommendationConfig;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RetailMediaNetworkConfig;

import org.json.JSONObject;

/**
 * Typed access to the SDK preferences: the same file and keys SdkHelper's preference helpers use,
 * so a value written through one is read through the other. Remote config sections are kept as
 * their JSON text; a null section removes its key.
 */
public class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        this.prefs = SdkHelper.getSdkPreferences(context);
    }

    private String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private void putJson(String key, JSONObject json) {
        putString(key, json == null ? null : json.toString());
    }

    // ---- endpoints from the remote config

    public String getDeviceBackendEndpoint() {
        return getString("deviceBackendEndpoint", null);
    }

    public void setDeviceBackendEndpoint(String endpoint) {
        putString("deviceBackendEndpoint", endpoint);
    }

    public String getUserServerEndpoint() {
        return getString("userServerEndpoint", null);
    }

    public void setUserServerEndpoint(String endpoint) {
        putString("userServerEndpoint", endpoint);
    }

    public String getRecommendationEndpoint() {
        return getString("recommendationEndpoint", null);
    }

    public void setRecommendationEndpoint(String endpoint) {
        putString("recommendationEndpoint", endpoint);
    }

    public String getCreativeStudioEndpoint() {
        return getString("creativeStudioEndpoint", null);
    }

    public void setCreativeStudioEndpoint(String endpoint) {
        putString("creativeStudioEndpoint", endpoint);
    }

    /** The Creative Studio endpoint in-app campaigns load from. */
    public String getEndpoint() {
        return getCreativeStudioEndpoint();
    }

    // ---- remote config sections

    public AnalyticsConfig getAnalytics() {
        String json = getString("analytics", null);
        return json == null ? null : AnalyticsConfig.Companion.fromJson(json);
    }

    /** The stored analytics section, or the defaults when none is stored. */
    public AnalyticsConfig getAnalyticsConfig() {
        AnalyticsConfig config = getAnalytics();
        return config != null ? config : new AnalyticsConfig();
    }

    public void setAnalytics(AnalyticsConfig config) {
        putJson("analytics", config == null ? null : config.toJson());
    }

    public CymeNiaConfig getCymeNiaConfig() {
        String json = getString("cymeNiaConfig", null);
        return json == null ? null : CymeNiaConfig.Companion.fromJson(json);
    }

    public void setCymeNiaConfig(CymeNiaConfig config) {
        putJson("cymeNiaConfig", config == null ? null : config.toJson());
    }

    public RetailMediaNetworkConfig getRmnConfig() {
        String json = getString("rmnConfig", null);
        return json == null ? null : RetailMediaNetworkConfig.Companion.fromJson(json);
    }

    public RetailMediaNetworkConfig getRetailMediaConfig() {
        return getRmnConfig();
    }

    public void setRmnConfig(RetailMediaNetworkConfig config) {
        putJson("rmnConfig", config == null ? null : config.toJson());
    }

    /** The stored data collector section, or the defaults when none is stored. */
    public DataCollectorConfig getDataCollector() {
        String json = getString("dataCollector", null);
        return json == null ? new DataCollectorConfig() : DataCollectorConfig.Companion.fromJson(json);
    }

    public void setDataCollector(DataCollectorConfig config) {
        putJson("dataCollector", config == null ? null : config.toJson());
    }

    public EventLimits getEventStorage() {
        String json = getString("eventStorage", null);
        return json == null ? null : EventLimits.Companion.fromJson(json);
    }

    public EventLimits getEventLimits() {
        return getEventStorage();
    }

    public void setEventStorage(EventLimits limits) {
        putJson("eventStorage", limits == null ? null : limits.toJson());
    }

    public RecommendationConfig getRecommendationConfig() {
        String json = getString("recommendationConfig", null);
        return json == null ? null : RecommendationConfig.Companion.fromJson(json);
    }

    public void setRecommendationConfig(RecommendationConfig config) {
        putJson("recommendationConfig", config == null ? null : config.toJson());
    }

    public GeofenceConfig getGeofence() {
        String json = getString("geofence", null);
        return json == null ? null : GeofenceConfig.Companion.fromJson(json);
    }

    public void setGeofence(GeofenceConfig config) {
        putJson("geofence", config == null ? null : config.toJson());
    }

    // ---- ids and launches

    public String getAppId() {
        return getString("appId", "");
    }

    /** Time the Minevel user id was created, in ms. */
    public void setUserIdCreateTime(long time) {
        prefs.edit().putLong("userIdCreateTime", time).apply();
    }

    /** Time of the first app launch in ms (0 before it); written by the session start. */
    public long getFirstOpenTime() {
        return prefs.getLong("firstLaunchTime", 0L);
    }

    public void setFirstOpenTime(long time) {
        prefs.edit().putLong("firstLaunchTime", time).apply();
    }

    /** Whether the first-launch campaign match has been done (it is done once per install). */
    public boolean isFirstLaunchRecorded() {
        return prefs.getBoolean("firstLaunchRecorded", false);
    }

    public void markFirstLaunchRecorded() {
        prefs.edit().putBoolean("firstLaunchRecorded", true).apply();
    }

    /** Time of the last app launch seen by the deep-link tracker, in ms (0 before any). */
    public long getLastLaunchTime() {
        return prefs.getLong("lastLaunchTime", 0L);
    }

    public void saveLaunchTime(long time) {
        prefs.edit().putLong("lastLaunchTime", time).apply();
    }

    // ---- profile and user details last sent to the server (JSON text, "{}" when none)

    public String loadProfile() {
        return getString("profileAsString", "{}");
    }

    public void saveProfile(String json) {
        putString("profileAsString", json);
    }

    public String loadUserDetails() {
        return getString("userDetailsAsString", "{}");
    }

    public void saveUserDetails(String json) {
        putString("userDetailsAsString", json);
    }

    public boolean isInstallReferrerCollected() {
        return prefs.getBoolean("install_referrer_updated", false);
    }

    public void setInstallReferrerCollected(boolean collected) {
        prefs.edit().putBoolean("install_referrer_updated", collected).apply();
    }

    // ---- deep-link attribution

    /** Attribution window in seconds: the SDK's attribution window, 3600 until one is set. */
    public long getAttributionWindow() {
        return prefs.getLong("attributionWindow", 3600L);
    }

    /** Query parameter whose values a deep link also gets as "asi"; null when none is set. */
    public String getAsiKey() {
        return getString("asiKey", null);
    }

    // ---- the whole remote config, as last saved

    /** The remote config last saved, or null when none is. */
    public RemoteConfig getConfig() {
        String json = getString("remoteConfig", null);
        return json == null ? null : RemoteConfig.Companion.fromJson(json);
    }

    public void setConfig(RemoteConfig config) {
        putJson("remoteConfig", config == null ? null : config.toJson());
    }

    // ---- in-app and inbox

    /** Stored in-app campaign history (JSON text), "" when none. */
    public String getCampaignHistory() {
        return getString("campaignIdentifier", "");
    }

    /** Number of inbox messages kept, 50 until set. */
    public int getRecordLimit() {
        return prefs.getInt("inboxRecordLimit", 50);
    }

    public void setRecordLimit(int limit) {
        prefs.edit().putInt("inboxRecordLimit", limit).apply();
    }

    // ---- first exit push: the message the user server sends to show once when the app first
    // goes to the background

    /** The stored first exit push (JSON text), "" when none. */
    public String getFirstExitPush() {
        return getString("fep", "");
    }

    public void setFirstExitPush(String message) {
        putString("fep", message);
    }

    public String getPendingPush() {
        return getFirstExitPush();
    }

    /** Whether the first exit push may still be shown: true until it has been shown once. */
    public boolean isPushEnabled() {
        return prefs.getBoolean("fepEnabled", true);
    }

    public void setPushEnabled(boolean enabled) {
        prefs.edit().putBoolean("fepEnabled", enabled).apply();
    }

    // ---- crash reports

    /** Keeps the payload of the last fatal SDK error, replacing the one before. */
    public void storeError(JSONObject payload) {
        putJson("fatalError", payload);
    }

    /** Removes every SDK preference. */
    public void clearStoredData() {
        prefs.edit().clear().commit();
    }
}
