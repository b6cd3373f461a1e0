package minevel.core;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import androidx.lifecycle.LiveData;

import ads.AdsProvider;

import app.inbox.InboxApi;
import app.notification.NotificationListener;
import app.pushapi.PushApi;

import com.syleza.sdk.DataTrackingConfig;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import sink.EventTrackingSink;
import sink.UserAttributeSink;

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
    public static final class SdkFacade implements UserAttributeSink, EventTrackingSink, PushApi {

        /**
         * The facade keeps no fields. Every call resolves the core again, so it reaches whatever
         * instance minevel.MinevelSdk.getInstance() returns at that moment.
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
            // minevel.MinevelSdk.Companion.create.
            Intrinsics.checkNotNullParameter(application, "application");
            minevel.MinevelSdk.Companion.create(application);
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
         * @return Internal [minevel.MinevelSdk] instance.
         */
        public minevel.MinevelSdk getCore() {
            // Every facade method reaches the core through this call or an equivalent direct
            // getInstance() call, so calling before initialize depends entirely on getInstance's
            // behaviour.
            return minevel.MinevelSdk.getInstance();
        }

        /**
         * Gets the data tracking configuration.
         */
        public DataTrackingConfig getRemoteConfig() {
            return getCore().getDataTrackingConfig();
        }

        public LiveData<SdkStatus> getViewModelStore() {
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

        /**
         * Sends the queued events now.
         */
        public final void reset() {
            getCore().flush();
        }

        /**
         * Notifies the SDK that the app session has started.
         */
        public final void startSession() {
            getCore().onAppResumed();
        }

        /**
         * Notifies the SDK that the app session has paused.
         */
        public final void pauseSession() {
            getCore().onAppPaused();
        }

        /**
         * Sets the data tracking configuration.
         */
        public final void setRemoteConfig(DataTrackingConfig value) {
            Intrinsics.checkNotNullParameter(value, "value");
            getCore().setDataTrackingConfigValue(value);
        }

        /**
         * Applies configs.
         *
         * @param configs Configuration map.
         */
        public final void setCustomData(Map<String, String> configs) {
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
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setUserId(userId);
        }

        /**
         * Sets a custom user attribute by [key].
         *
         * @param key Attribute key.
         * @param value Attribute value.
         */
        @Override
        public void setAttribute(String key, Object value) {
            // key must be non-null; value may be null and is forwarded unchanged.
            Intrinsics.checkNotNullParameter(key, "key");
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute(key, value);
        }

        /**
         * Sets the attribution window.
         *
         * @param seconds Attribution window in seconds.
         */
        @Override
        public void setAttributionWindow(long seconds) {
            // The attribution windows go to the tracking-config SDK, while every user setter goes
            // to the data-tracking SDK.
            minevel.MinevelSdk.getInstance().getTrackingConfigSdk().setAttributionWindow(seconds);
        }

        /**
         * Sets the click attribution window.
         *
         * @param seconds Click attribution window in seconds.
         */
        @Override
        public void setClickAttributionWindow(long seconds) {
            minevel.MinevelSdk.getInstance().getTrackingConfigSdk().setClickAttributionWindow(seconds);
        }

        /**
         * Sets the user first name.
         *
         * @param firstName User first name.
         */
        @Override
        public void setFirstName(String firstName) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setFirstName(firstName);
        }

        /**
         * Sets the user city.
         *
         * @param city City name.
         */
        @Override
        public void setCity(String city) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setCity(city);
        }

        /**
         * Sets the user last name.
         *
         * @param lastName User last name.
         */
        @Override
        public void setLastName(String lastName) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setLastName(lastName);
        }

        /**
         * Sets the UTM campaign.
         *
         * @param utmCampaign UTM campaign.
         */
        @Override
        public void setUtmCampaign(String utmCampaign) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setUtmCampaign(utmCampaign);
        }

        /**
         * Sets the UTM term.
         *
         * @param utmTerm UTM term.
         */
        @Override
        public void setUtmTerm(String utmTerm) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setUtmTerm(utmTerm);
        }

        /**
         * Sets the user day of birth.
         *
         * @param day Day of birth.
         */
        @Override
        public void setDayOfBirth(int day) {
            // Day, month and year of birth are primitives, so no null can reach the data-tracking
            // SDK through these setters.
            getCore().getDataTrackingSdk().setDayOfBirth(day);
        }

        /**
         * Sets the user month of birth.
         *
         * @param month Month of birth.
         */
        @Override
        public void setMonthOfBirth(int month) {
            getCore().getDataTrackingSdk().setMonthOfBirth(month);
        }

        /**
         * Sets the user year of birth.
         *
         * @param year Year of birth.
         */
        @Override
        public void setYearOfBirth(int year) {
            getCore().getDataTrackingSdk().setYearOfBirth(year);
        }

        /**
         * Sets the UTM content.
         *
         * @param utmContent UTM content.
         */
        @Override
        public void setUtmContent(String utmContent) {
            getCore().getDataTrackingSdk().setUtmContent(utmContent);
        }

        /**
         * Sets the user phone number.
         *
         * @param phoneNumber User phone number.
         */
        @Override
        public void setPhoneNumber(String phoneNumber) {
            getCore().getDataTrackingSdk().setPhoneNumber(phoneNumber);
        }

        /**
         * Sets the user email address.
         *
         * @param email User email address.
         */
        @Override
        public void setEmail(String email) {
            getCore().getDataTrackingSdk().setEmail(email);
        }

        /**
         * Sets the user name.
         *
         * @param name User name.
         */
        @Override
        public void setName(String name) {
            getCore().getDataTrackingSdk().setName(name);
        }

        /**
         * Sets the UTM medium.
         *
         * @param utmMedium UTM medium.
         */
        @Override
        public void setUtmMedium(String utmMedium) {
            getCore().getDataTrackingSdk().setUtmMedium(utmMedium);
        }

        /**
         * Sets the UTM utmSource.
         *
         * @param utmSource UTM source.
         */
        @Override
        public void setUtmSource(String utmSource) {
            getCore().getDataTrackingSdk().setUtmSource(utmSource);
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
        public boolean isMinevelPush(Object message) {
            // message is forwarded unchecked; any null handling belongs to the push SDK.
            return getCore().getPushSdk().isMinevelPush(message);
        }

        @Override
        public boolean handlePushMessage(Object message) {
            return getCore().getPushSdk().handlePushMessage(message);
        }

        @Override
        public void addListener(NotificationListener listener) {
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

    public static final LiveData<SdkStatus> getViewModelStore() {
        return shared.getViewModelStore();
    }
}
