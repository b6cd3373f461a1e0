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

import java.util.Calendar;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;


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
        public static ErrorCode currentError;
        public static final StatusHolder holder = new StatusHolder(null);

        public static final ErrorCode getCurrentError() {
            return currentError;
        }

        public static final void setCurrentError(ErrorCode value) {
            currentError = value;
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

            public final ErrorCode getCurrentError() {
                return SdkStatus.getCurrentError();
            }

            public final void setCurrentError(ErrorCode value) {
                SdkStatus.setCurrentError(value);
            }
        }
    }

    /**
     * Access point for the active SDK instance.
     */
    public static final class SdkFacade implements PushApi {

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
        public InboxApi getInbox() {
            return this.getCore().getSdkBridge();
        }

        public String getMinevelId() {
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
        public DataTrackingConfig getDataTrackingConfig() {
            return getCore().getDataTrackingConfig();
        }

        public LiveData<SdkStatus> getState() {
            return getCore().getStateLiveData();
        }

        public AdsProvider getRmn() {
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
        public final void flush() {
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
        public final void setDataTrackingConfig(DataTrackingConfig value) {
            Intrinsics.checkNotNullParameter(value, "value");
            getCore().setDataTrackingConfigValue(value);
        }

        /**
         * Applies configs.
         *
         * @param configs Configuration map.
         */
        public final void configure(Map<String, String> configs) {
            // Unlike most setters here, configs is passed on without a null check.
            getCore().configure(configs);
        }

        /**
         * Shows or hides in-app campaigns.
         *
         * @param visible `true` to show in-app campaigns; `false` to hide them.
         */
        public final void setInAppCampaignVisible(boolean visible) {
            getCore().setInAppCampaignVisible(visible);
        }

        /**
         * Sets the user ID.
         *
         * @param userId User identifier string.
         */
        public void setUserId(String userId) {
            // Calls getInstance() directly instead of getCore(); both resolve the same instance.
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setUserId(userId);
        }

        /**
         * Sets user property data by [key].
         *
         * @param key Property key.
         * @param value Property value.
         */
        public void setUserProperty(String key, Object value) {
            // key must be non-null; value may be null and is forwarded unchanged.
            Intrinsics.checkNotNullParameter(key, "key");
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute(key, value);
        }

        /**
         * Sets the user birthday.
         *
         * @param seconds Birthday timestamp.
         */
        public void setUserBirthday(long seconds) {
            // The data-tracking SDK holds a birthday as day, month and year of birth.
            Calendar birthday = Calendar.getInstance();
            birthday.setTimeInMillis(seconds * 1000L);
            getCore().getDataTrackingSdk().setDayOfBirth(birthday.get(Calendar.DAY_OF_MONTH));
            getCore().getDataTrackingSdk().setMonthOfBirth(birthday.get(Calendar.MONTH) + 1);
            getCore().getDataTrackingSdk().setYearOfBirth(birthday.get(Calendar.YEAR));
        }

        /**
         * Sets the user score.
         *
         * @param score User score value.
         */
        public void setUserScore(long score) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute("score", score);
        }

        /**
         * Sets the user region.
         *
         * @param region Region identifier.
         */
        public void setUserRegion(String region) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute("region", region);
        }

        /**
         * Sets the user city.
         *
         * @param city City name.
         */
        public void setUserCity(String city) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setCity(city);
        }

        /**
         * Sets the user group.
         *
         * @param group Group identifier.
         */
        public void setUserGroup(String group) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute("group", group);
        }

        /**
         * Sets the user segment.
         *
         * @param segment Segment identifier.
         */
        public void setUserSegment(String segment) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute("segment", segment);
        }

        /**
         * Sets the user tag.
         *
         * @param tag Tag identifier.
         */
        public void setUserTag(String tag) {
            minevel.MinevelSdk.getInstance().getDataTrackingSdk().setAttribute("tag", tag);
        }

        /**
         * Sets the user age.
         *
         * @param age User age.
         */
        public void setUserAge(int age) {
            // Age, level and rank are primitives, so no null can reach the data-tracking SDK
            // through these setters.
            getCore().getDataTrackingSdk().setAttribute("age", age);
        }

        /**
         * Sets the user level.
         *
         * @param level User level.
         */
        public void setUserLevel(int level) {
            getCore().getDataTrackingSdk().setAttribute("level", level);
        }

        /**
         * Sets the user rank.
         *
         * @param rank User rank.
         */
        public void setUserRank(int rank) {
            getCore().getDataTrackingSdk().setAttribute("rank", rank);
        }

        /**
         * Sets the user's locale.
         *
         * @param locale User locale identifier.
         */
        public void setUserLocale(String locale) {
            getCore().getDataTrackingSdk().setAttribute("locale", locale);
        }

        /**
         * Sets the user phone number.
         *
         * @param phoneNumber User phone number.
         */
        public void setUserPhone(String phoneNumber) {
            getCore().getDataTrackingSdk().setPhoneNumber(phoneNumber);
        }

        /**
         * Sets the user email address.
         *
         * @param email User email address.
         */
        public void setUserEmail(String email) {
            getCore().getDataTrackingSdk().setEmail(email);
        }

        /**
         * Sets the user name.
         *
         * @param name User name.
         */
        public void setUserName(String name) {
            getCore().getDataTrackingSdk().setName(name);
        }

        /**
         * Sets the user channel.
         *
         * @param channel Channel identifier.
         */
        public void setUserChannel(String channel) {
            getCore().getDataTrackingSdk().setAttribute("channel", channel);
        }

        /**
         * Sets the user source.
         *
         * @param source Source identifier.
         */
        public void setUserSource(String source) {
            getCore().getDataTrackingSdk().setUtmSource(source);
        }

        /**
         * Tracks an event.
         *
         * @param eventName Event name.
         * @param eventInfo Optional event payload.
         */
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

    public static final LiveData<SdkStatus> getState() {
        return shared.getState();
    }
}
