/*
 * Turns raw JSON text into one immutable settings value: three top-level push-booster settings
 * plus ten optional sections, each read by its own type's fromJson. Companion.fromJson parses the
 * top-level object, pulls each section out as a nested object, turns it back into text and hands
 * that text to the section parser. A section is left null when its key is missing or does not hold
 * an object. toJson writes the same thirteen keys back, and equals and hashCode walk all thirteen
 * fields in declaration order.
 */
package app.remoteconfig;

import app.geofence.GeofenceConfig;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteConfig {
    /**
     * Single shared parser holder; callers reach fromJson through it, as the fetcher does with
     * RemoteConfig.Companion.fromJson.
     */
    public static final Companion Companion = new Companion(null);
    public final boolean enablePushBooster;
    /**
     * Read with optLong, so a missing key, or one that cannot be read as a number, becomes 0; no
     * unit or range is applied here.
     */
    public final long pbFetchInterval;
    /**
     * Defaults to 1, not 0, when the key is absent.
     */
    public final int pbMaxCampaigns;
    /**
     * This and every section field below may be null, meaning the JSON lacked that key or held
     * something other than an object there.
     */
    public final EndpointsConfig endpoints;
    public final AnalyticsConfig analytics;
    public final CymeNiaConfig cymeNia;
    public final RetailMediaNetworkConfig retailMediaNetwork;
    public final DataCollectorConfig dataCollector;
    public final EventLimits eventStorage;
    public final RecommendationConfig recommendation;
    public final GeofenceConfig geofence;
    public final RollbarConfig rollbar;
    public final PushConfig push;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Parses the top-level object, then each section in a fixed order. The first exception
         * from new JSONObject or from a section parser that throws ends the parse, so a partly
         * built RemoteConfig is never returned. Worked example: "{}" gives enablePushBooster
         * false, pbFetchInterval 0, pbMaxCampaigns 1 and all ten sections null.
         */
        public final RemoteConfig fromJson(String rawJson) {
            try {
                // A null argument fails here, and the catch below passes that failure on
                // unchanged.
                Intrinsics.checkNotNullParameter(rawJson, "rawJson");
                // Malformed text, or a top level that is an array or plain value rather than an
                // object, throws here and aborts the whole parse.
                JSONObject json = new JSONObject(rawJson);
                boolean enablePushBooster = json.optBoolean("enablePushBooster", false);
                long pbFetchInterval = json.optLong("pbFetchInterval", 0L);
                int pbMaxCampaigns = json.optInt("pbMaxCampaigns", 1);

                EndpointsConfig endpoints;
                // optJSONObject returns null both for a missing key and for a value of another
                // type, such as an array or a string, so both cases leave endpoints null instead
                // of failing.
                JSONObject endpointsJson = json.optJSONObject("endpoints");
                if (endpointsJson != null) {
                    // The section is turned back into text because each section parser takes a
                    // String, not a JSONObject.
                    String sectionText = endpointsJson.toString();
                    Intrinsics.checkNotNullExpressionValue(sectionText, "it.toString()");
                    endpoints = EndpointsConfig.Companion.fromJson(sectionText);
                } else endpoints = null;

                AnalyticsConfig analytics;
                JSONObject analyticsJson = json.optJSONObject("analytics");
                if (analyticsJson != null) {
                    String sectionText = analyticsJson.toString();
                    Intrinsics.checkNotNullExpressionValue(sectionText, "it.toString()");
                    analytics = AnalyticsConfig.Companion.fromJson(sectionText);
                } else analytics = null;

                JSONObject cymeNiaJson = json.optJSONObject("cymeNia");
                CymeNiaConfig cymeNia = cymeNiaJson != null ? CymeNiaConfig.Companion.fromJson(cymeNiaJson.toString()) : null;

                // RetailMediaNetworkConfig.fromJson catches its own parse errors and returns null,
                // so a bad section here never aborts the parse; it just comes back null.
                JSONObject retailMediaNetworkJson = json.optJSONObject("retailMediaNetwork");
                RetailMediaNetworkConfig retailMediaNetwork = retailMediaNetworkJson != null ? RetailMediaNetworkConfig.Companion.fromJson(retailMediaNetworkJson.toString()) : null;

                DataCollectorConfig dataCollector;
                JSONObject dataCollectorJson = json.optJSONObject("dataCollector");
                if (dataCollectorJson != null) {
                    String sectionText = dataCollectorJson.toString();
                    Intrinsics.checkNotNullExpressionValue(sectionText, "it.toString()");
                    dataCollector = DataCollectorConfig.Companion.fromJson(sectionText);
                } else dataCollector = null;

                EventLimits eventStorage;
                JSONObject eventStorageJson = json.optJSONObject("eventStorage");
                if (eventStorageJson != null) {
                    String sectionText = eventStorageJson.toString();
                    Intrinsics.checkNotNullExpressionValue(sectionText, "it.toString()");
                    eventStorage = EventLimits.Companion.fromJson(sectionText);
                } else eventStorage = null;

                RecommendationConfig recommendation;
                JSONObject recommendationJson = json.optJSONObject("recommendation");
                if (recommendationJson != null) {
                    String sectionText = recommendationJson.toString();
                    Intrinsics.checkNotNullExpressionValue(sectionText, "it.toString()");
                    recommendation = RecommendationConfig.Companion.fromJson(sectionText);
                } else recommendation = null;

                JSONObject geofenceJson = json.optJSONObject("geofence");
                GeofenceConfig geofence = geofenceJson != null ? GeofenceConfig.Companion.fromJson(geofenceJson.toString()) : null;

                // Like retailMediaNetwork, these two parsers return null instead of throwing.
                JSONObject rollbarJson = json.optJSONObject("rollbar");
                RollbarConfig rollbar = rollbarJson != null ? RollbarConfig.Companion.fromJson(rollbarJson.toString()) : null;

                JSONObject pushJson = json.optJSONObject("push");
                PushConfig push = pushJson != null ? PushConfig.Companion.fromJson(pushJson.toString()) : null;

                // Argument order matches the constructor: the three scalars, then the ten sections
                // in the order they were parsed.
                return new RemoteConfig(enablePushBooster, pbFetchInterval, pbMaxCampaigns, endpoints, analytics, cymeNia, retailMediaNetwork, dataCollector, eventStorage, recommendation, geofence, rollbar, push);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Stores each argument as given, with no checks; any section may be null, and fromJson builds
     * instances through here.
     */
    public RemoteConfig(boolean enablePushBooster, long pbFetchInterval, int pbMaxCampaigns, EndpointsConfig endpointsConfig, AnalyticsConfig analyticsConfig, CymeNiaConfig cymeNiaConfig, RetailMediaNetworkConfig retailMediaNetworkConfig, DataCollectorConfig dataCollectorConfig, EventLimits eventLimits, RecommendationConfig recommendationConfig, GeofenceConfig geofenceConfig, RollbarConfig rollbarConfig, PushConfig pushConfig) {
        this.enablePushBooster = enablePushBooster;
        this.pbFetchInterval = pbFetchInterval;
        this.pbMaxCampaigns = pbMaxCampaigns;
        this.endpoints = endpointsConfig;
        this.analytics = analyticsConfig;
        this.cymeNia = cymeNiaConfig;
        this.retailMediaNetwork = retailMediaNetworkConfig;
        this.dataCollector = dataCollectorConfig;
        this.eventStorage = eventLimits;
        this.recommendation = recommendationConfig;
        this.geofence = geofenceConfig;
        this.rollbar = rollbarConfig;
        this.push = pushConfig;
    }

    /**
     * Each getter below returns its field directly; the fields are also public and final, so
     * reading either gives the same value.
     */
    public final CymeNiaConfig getCymeNia() {
        return this.cymeNia;
    }

    public final AnalyticsConfig getAnalytics() {
        return this.analytics;
    }

    public final DataCollectorConfig getDataCollector() {
        return this.dataCollector;
    }

    public final boolean isEnablePushBooster() {
        return this.enablePushBooster;
    }

    public final EndpointsConfig getEndpoints() {
        return this.endpoints;
    }

    public final EventLimits getEventStorage() {
        return this.eventStorage;
    }

    public final GeofenceConfig getGeofence() {
        return this.geofence;
    }

    public final RollbarConfig getRollbar() {
        return this.rollbar;
    }

    public final PushConfig getPush() {
        return this.push;
    }

    public final RecommendationConfig getRecommendation() {
        return this.recommendation;
    }

    public final RetailMediaNetworkConfig getRetailMediaNetwork() {
        return this.retailMediaNetwork;
    }

    public final long getPbFetchInterval() {
        return this.pbFetchInterval;
    }

    public final int getPbMaxCampaigns() {
        return this.pbMaxCampaigns;
    }

    @Override
    public String toString() {
        // Each section is appended through its own toString, and a null section prints as the word
        // null, so the output shows which keys were absent.
        StringBuilder sb = new StringBuilder("RemoteConfig(enablePushBooster=");
        sb.append(this.enablePushBooster);
        sb.append(", pbFetchInterval=");
        sb.append(this.pbFetchInterval);
        sb.append(", pbMaxCampaigns=");
        sb.append(this.pbMaxCampaigns);
        sb.append(", endpoints=");
        sb.append(this.endpoints);
        sb.append(", analytics=");
        sb.append(this.analytics);
        sb.append(", cymeNia=");
        sb.append(this.cymeNia);
        sb.append(", retailMediaNetwork=");
        sb.append(this.retailMediaNetwork);
        sb.append(", dataCollector=");
        sb.append(this.dataCollector);
        sb.append(", eventStorage=");
        sb.append(this.eventStorage);
        sb.append(", recommendation=");
        sb.append(this.recommendation);
        sb.append(", geofence=");
        sb.append(this.geofence);
        sb.append(", rollbar=");
        sb.append(this.rollbar);
        sb.append(", push=");
        sb.append(this.push);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds fields with the usual multiply-by-31 pattern: enablePushBooster counts as 1 or 0,
        // then Long.hashCode and Integer.hashCode cover the next two fields. Worked example:
        // false, 0 and 1 give ((0*31 + 0)*31 + 1)*31 = 31 before any section is folded in.
        int hashUpToPbMaxCampaigns = (((Long.hashCode(this.pbFetchInterval) + ((this.enablePushBooster ? 1 : 0) * 31)) * 31) + Integer.hashCode(this.pbMaxCampaigns)) * 31;
        int geofenceHash = 0;
        // Each null section adds 0, so a config with all sections null hashes from the three
        // scalars and the repeated multiplications alone.
        int hashUpToAnalytics = (((hashUpToPbMaxCampaigns + (this.endpoints == null ? 0 : this.endpoints.hashCode())) * 31) + (this.analytics == null ? 0 : this.analytics.hashCode())) * 31;
        int hashUpToCymeNia = (hashUpToAnalytics + (this.cymeNia == null ? 0 : this.cymeNia.hashCode())) * 31;
        int hashUpToRecommendation = (((((((hashUpToCymeNia + (this.retailMediaNetwork == null ? 0 : this.retailMediaNetwork.hashCode())) * 31) + (this.dataCollector == null ? 0 : this.dataCollector.hashCode())) * 31) + (this.eventStorage == null ? 0 : this.eventStorage.hashCode())) * 31) + (this.recommendation == null ? 0 : this.recommendation.hashCode())) * 31;
        if (this.geofence != null) {
            geofenceHash = this.geofence.hashCode();
        }
        int hashUpToRollbar = ((hashUpToRecommendation + geofenceHash) * 31) + (this.rollbar == null ? 0 : this.rollbar.hashCode());
        return (hashUpToRollbar * 31) + (this.push == null ? 0 : this.push.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteConfig)) {
            return false;
        }
        RemoteConfig remoteConfig = (RemoteConfig) obj;
        if (this.enablePushBooster != remoteConfig.enablePushBooster) {
            return false;
        }
        if (this.pbFetchInterval != remoteConfig.pbFetchInterval) {
            return false;
        }
        if (this.pbMaxCampaigns != remoteConfig.pbMaxCampaigns) {
            return false;
        }
        if (!Intrinsics.areEqual(this.endpoints, remoteConfig.endpoints)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.analytics, remoteConfig.analytics)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cymeNia, remoteConfig.cymeNia)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.retailMediaNetwork, remoteConfig.retailMediaNetwork)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dataCollector, remoteConfig.dataCollector)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.eventStorage, remoteConfig.eventStorage)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.recommendation, remoteConfig.recommendation)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.geofence, remoteConfig.geofence)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rollbar, remoteConfig.rollbar)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.push, remoteConfig.push)) {
            return false;
        }
        return true;
    }

    /**
     * Builds one JSONObject with the same thirteen keys fromJson reads. In org.json, putting a
     * null value removes the key, so absent sections are left out of the output, and fromJson
     * reads them back as null.
     */
    public final JSONObject toJson() {
        try {
            return new JSONObject().put("enablePushBooster", this.enablePushBooster).put("pbFetchInterval", this.pbFetchInterval).put("pbMaxCampaigns", this.pbMaxCampaigns).put("endpoints", this.endpoints == null ? null : this.endpoints.toJson()).put("analytics", this.analytics == null ? null : this.analytics.toJson()).put("cymeNia", this.cymeNia == null ? null : this.cymeNia.toJson()).put("retailMediaNetwork", this.retailMediaNetwork == null ? null : this.retailMediaNetwork.toJson()).put("dataCollector", this.dataCollector == null ? null : this.dataCollector.toJson()).put("eventStorage", this.eventStorage == null ? null : this.eventStorage.toJson()).put("recommendation", this.recommendation == null ? null : this.recommendation.toJson()).put("geofence", this.geofence == null ? null : this.geofence.toJson()).put("rollbar", this.rollbar == null ? null : this.rollbar.toJson()).put("push", this.push == null ? null : this.push.toJson());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
