package minevel.core;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import androidx.lifecycle.q_2;

import ads.AdsProvider;

import core.SdkCore;

import events.EventListener;

import inbox.InboxApi;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import settings.AppSettings;

import tracking.RemoteConfig;

/**
 * Entry point of the SDK API.
 * Use [shared] to access the SDK entry point.
 */
public abstract class MinevelSdk {

    /**
     * Snapshot of a tracked event.
     *
     * @property eventName Name of the event.
     * @property eventInfo Optional event payload.
     * @property valueToSum Optional numeric value for summing.
     * @property valueToSumCurrency Optional currency for [valueToSum].
     * @property timestamp Event timestamp.
     */
    public static final class EventRecord {
        /**
         * eventName is the only field that can never be null (checked in the constructor); the
         * other four may be null.
         */
        public final String eventName;
        public final JSONObject eventInfo;
        public final Double valueToSum;
        public final String valueToSumCurrency;
        public final long timestamp;

        public EventRecord(String eventName, JSONObject eventInfo, Double valueToSum, String valueToSumCurrency, long timestamp) {
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            this.eventName = eventName;
            this.eventInfo = eventInfo;
            this.valueToSum = valueToSum;
            this.valueToSumCurrency = valueToSumCurrency;
            this.timestamp = timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EventRecord)) return false;

            EventRecord that = (EventRecord) o;

            // Intrinsics.areEqual treats two nulls as equal. Android's JSONObject does not
            // override equals, so records match on eventInfo only when they share one instance or
            // both are null.
            if (!Intrinsics.areEqual(eventName, that.eventName)) return false;
            if (!Intrinsics.areEqual(eventInfo, that.eventInfo)) return false;
            if (!Intrinsics.areEqual(valueToSum, that.valueToSum)) return false;
            if (!Intrinsics.areEqual(valueToSumCurrency, that.valueToSumCurrency)) return false;

            return timestamp == that.timestamp;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so equal records get equal hashes. Null
            // fields contribute 0, and eventName needs no guard because it is never null.
            int result = eventName.hashCode();
            result = 31 * result + (eventInfo != null ? eventInfo.hashCode() : 0);
            result = 31 * result + (valueToSum != null ? valueToSum.hashCode() : 0);
            result = 31 * result + (valueToSumCurrency != null ? valueToSumCurrency.hashCode() : 0);
            // Long.hashCode folds the high and low 32 bits, so timestamps differing only in the
            // upper half still change the hash.
            result = 31 * result + Long.hashCode(timestamp);
            return result;
        }

        @Override
        public String toString() {
            return "EventRecord(eventName=" + eventName
                    + ", eventInfo=" + eventInfo
                    + ", valueToSum=" + valueToSum
                    + ", valueToSumCurrency=" + valueToSumCurrency
                    + ", timestamp=" + timestamp + ")";
        }
    }

    /**
     * SDK lifecycle status.
     */
    public enum SdkStatus {
        None,
        Created,
        Configuring,
        Ready,
        Error;

        /**
         * This is a single static slot shared by every SdkStatus constant and every StatusHolder.
         * It stays null until set.
         */
        public static ErrorCode currentListener;
        public static final StatusHolder holder = new StatusHolder(null);

        public static final ErrorCode getCurrentListener() {
            return currentListener;
        }

        public static final void setCurrentListener(ErrorCode value) {
            currentListener = value;
        }

        /**
         * Holds no state. Both accessors go to the static field, so every holder instance sees the
         * same value.
         */
        public static final class StatusHolder {
            /**
             * The marker argument is ignored; this overload only forwards to the no-argument
             * constructor.
             */
            public StatusHolder(DefaultConstructorMarker marker) {
                this();
            }

            public StatusHolder() {
            }

            public final ErrorCode getCurrentListener() {
                return SdkStatus.getCurrentListener();
            }

            public final void setCurrentListener(ErrorCode value) {
                SdkStatus.setCurrentListener(value);
            }
        }
    }

    /**
     * Access point for the active SDK instance.
     */
    public static final class SdkFacade implements tracking.UserDataApi, tracking.TrackingApi, push.PushApi {

        /**
         * The facade keeps no fields. Every call resolves the core again, so it reaches whatever
         * instance SdkCore.Companion.getInstance() returns at that moment.
         */
        public SdkFacade(DefaultConstructorMarker marker) {
            this();
        }

        public SdkFacade() {
        }

        /**
         * Initializes the SDK with the provided [application].
         *
         * @param application Application instance.
         */
        public final void initCore(Application application) {
            // Only the null check happens here; all other setup is done by
            // SdkCore.Companion.initialize.
            Intrinsics.checkNotNullParameter(application, "application");
            SdkCore.Companion.initialize(application);
        }

        /**
         * Attaches the SDK to the given [webView].
         *
         * @param webView The [WebView] instance to bridge with the SDK.
         */
        public final void attachWebView(WebView webView) {
            Intrinsics.checkNotNullParameter(webView, "webView");
            getCore().bridgeWebView(webView);
        }

        /**
         * Gets the SDK settings.
         */
        public AppSettings getSettings() {
            return this.getCore().getSettings();
        }

        /**
         * Gets the inbox API.
         */
        public InboxApi getSession() {
            return this.getCore().getSdkBridge();
        }

        public String getSdkVersion() {
            return getCore().getSdkUserId();
        }

        /**
         * Gets the internal SDK instance.
         *
         * @return Internal [SdkCore] instance.
         */
        public SdkCore getCore() {
            // Every facade method reaches the core through this call or an equivalent direct
            // getInstance() call, so calling before initialize depends entirely on getInstance's
            // behaviour.
            return SdkCore.Companion.getInstance();
        }

        /**
         * Gets the remote configuration.
         */
        public RemoteConfig getRemoteConfig() {
            return getCore().getDataTrackingConfig();
        }

        public q_2 getViewModelStore() {
            return getCore().getStateLiveData();
        }

        public AdsProvider getInAppMessage() {
            return getCore().getRmnSdk();
        }

        /**
         * Handles a deep link with the provided [uri].
         *
         * @param uri Deep link URI to process.
         */
        public final void handleDeepLink(Uri uri) {
            Intrinsics.checkNotNullParameter(uri, "uri");
            getCore().handleDeepLink(uri);
        }

        public final void reset() {
            getCore().reset();
        }

        /**
         * Notifies the SDK that the app session has started.
         */
        public final void startSession() {
            getCore().onAppPaused();
        }

        /**
         * Notifies the SDK that the app session has paused.
         */
        public final void pauseSession() {
            getCore().onAppResumed();
        }

        /**
         * Sets the remote configuration.
         */
        public final void setRemoteConfig(RemoteConfig value) {
            Intrinsics.checkNotNullParameter(value, "value");
            getCore().setDataTrackingConfigValue(value);
        }

        /**
         * Applies configs.
         *
         * @param configs Configuration map.
         */
        public final void setCustomData(Map<String, Object> configs) {
            // Unlike most setters here, configs is passed on without a null check.
            getCore().configure(configs);
        }

        /**
         * Enables or disables SDK logging output.
         *
         * @param enable `true` to enable logging; `false` to disable.
         */
        public final void setLogEnabled(boolean enable) {
            getCore().setDebugMode(enable);
        }

        /**
         * Sets the user ID.
         *
         * @param userId User identifier string.
         */
        @Override
        public void setUserId(String userId) {
            // Calls getInstance() directly instead of getCore(); both resolve the same instance.
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserId(userId);
        }

        /**
         * Sets user property data by [key].
         *
         * @param key Property key.
         * @param value Property value.
         */
        @Override
        public void setUserProperty(String key, Object value) {
            // key must be non-null; value may be null and is forwarded unchanged.
            Intrinsics.checkNotNullParameter(key, "key");
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserProperty(key, value);
        }

        /**
         * Sets the user birthday.
         *
         * @param seconds Birthday timestamp.
         */
        @Override
        public void setUserBirthday(long seconds) {
            // Birthday and score go to the tracking-config SDK, while every other user setter goes
            // to the data-tracking SDK.
            SdkCore.Companion.getInstance().getTrackingConfigSdk().setUserBirthday(seconds);
        }

        /**
         * Sets the user score.
         *
         * @param score User score value.
         */
        @Override
        public void setUserScore(long score) {
            SdkCore.Companion.getInstance().getTrackingConfigSdk().setUserScore(score);
        }

        /**
         * Sets the user region.
         *
         * @param region Region identifier.
         */
        @Override
        public void setUserRegion(String region) {
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserRegion(region);
        }

        /**
         * Sets the user city.
         *
         * @param city City name.
         */
        @Override
        public void setUserCity(String city) {
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserCity(city);
        }

        /**
         * Sets the user group.
         *
         * @param group Group identifier.
         */
        @Override
        public void setUserGroup(String group) {
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserGroup(group);
        }

        /**
         * Sets the user segment.
         *
         * @param segment Segment identifier.
         */
        @Override
        public void setUserSegment(String segment) {
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserSegment(segment);
        }

        /**
         * Sets the user tag.
         *
         * @param tag Tag identifier.
         */
        @Override
        public void setUserTag(String tag) {
            SdkCore.Companion.getInstance().getDataTrackingSdk().setUserTag(tag);
        }

        /**
         * Sets the user age.
         *
         * @param age User age.
         */
        @Override
        public void setUserAge(int age) {
            // Age, level and rank are primitives, so no null can reach the data-tracking SDK
            // through these setters.
            getCore().getDataTrackingSdk().setUserAge(age);
        }

        /**
         * Sets the user level.
         *
         * @param level User level.
         */
        @Override
        public void setUserLevel(int level) {
            getCore().getDataTrackingSdk().setUserLevel(level);
        }

        /**
         * Sets the user rank.
         *
         * @param rank User rank.
         */
        @Override
        public void setUserRank(int rank) {
            getCore().getDataTrackingSdk().setUserRank(rank);
        }

        /**
         * Sets the user's locale.
         *
         * @param locale User locale identifier.
         */
        @Override
        public void setUserLocale(String locale) {
            getCore().getDataTrackingSdk().setUserLocale(locale);
        }

        /**
         * Sets the user phone number.
         *
         * @param phoneNumber User phone number.
         */
        @Override
        public void setUserPhone(String phoneNumber) {
            getCore().getDataTrackingSdk().setUserPhone(phoneNumber);
        }

        /**
         * Sets the user email address.
         *
         * @param email User email address.
         */
        @Override
        public void setUserEmail(String email) {
            getCore().getDataTrackingSdk().setUserEmail(email);
        }

        /**
         * Sets the user name.
         *
         * @param name User name.
         */
        @Override
        public void setUserName(String name) {
            getCore().getDataTrackingSdk().setUserName(name);
        }

        /**
         * Sets the user channel.
         *
         * @param channel Channel identifier.
         */
        @Override
        public void setUserChannel(String channel) {
            getCore().getDataTrackingSdk().setUserChannel(channel);
        }

        /**
         * Sets the user source.
         *
         * @param source Source identifier.
         */
        @Override
        public void setUserSource(String source) {
            getCore().getDataTrackingSdk().setUserSource(source);
        }

        /**
         * Tracks an event.
         *
         * @param eventName Event name.
         * @param eventInfo Optional event payload.
         */
        @Override
        public void trackEvent(String eventName, JSONObject eventInfo) {
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            // eventName is required; eventInfo may be null and is forwarded as is.
            getCore().getTrackingConfigSdk().trackEvent(eventName, eventInfo);
        }

        /**
         * Tracks a value-based event.
         *
         * @param eventName Event name.
         * @param eventInfo Optional event payload.
         * @param valueToSum Optional numeric value for summing.
         * @param currencyCode Optional currency code for the value.
         */
        @Override
        public void trackValueEvent(String eventName, JSONObject eventInfo, Double valueToSum, String currencyCode) {
            Intrinsics.checkNotNullParameter(eventName, "eventName");
            // valueToSum and currencyCode are both optional and are passed through without
            // validation or pairing checks.
            getCore().getTrackingConfigSdk().trackValueEvent(eventName, eventInfo, valueToSum, currencyCode);
        }

        @Override
        public boolean hasOption(Object option) {
            // option is forwarded unchecked; any null handling belongs to the push SDK.
            return getCore().getPushSdk().hasOption(option);
        }

        @Override
        public boolean hasFeature(Object feature) {
            return getCore().getPushSdk().hasFeature(feature);
        }

        @Override
        public void addListener(EventListener listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            // Registered through the core rather than directly on the push SDK.
            getCore().addPushListener(listener);
        }
    }

    /**
     * Global singleton instance for SDK interactions.
     *
     * @see SdkFacade
     */
    public static final SdkFacade shared;

    static {
        // Built at class load, before any initialize call. Construction touches no core, so
        // reading shared early is harmless; only its method calls reach the core.
        shared = new SdkFacade(null);
    }

    /**
     * Initializes the SDK with the provided application.
     *
     * @param application The application instance to initialize the SDK.
     *
     * @see SdkFacade#initCore
     */
    public static final void initialize(Application application) {
        // Same as calling shared.initCore(application).
        shared.initCore(application);
    }

    public static final q_2 getViewModelStore() {
        return shared.getViewModelStore();
    }
}
