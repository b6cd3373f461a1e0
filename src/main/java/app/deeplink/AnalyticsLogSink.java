/*
 * Passes user-profile and UTM attribute setters on to SdkCoordinator, getting the coordinator from
 * a weakly held Context on each call. When the Context has been collected, getAnalytics logs that
 * the SDK is not initialized and returns null, and the setter drops its value. Values go through
 * unchanged; this class does no validation or storage of its own.
 */
package app.deeplink;

import app.coordinator.SdkCoordinator;

import android.content.Context;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import sink.UserAttributeSink;

public final class AnalyticsLogSink implements UserAttributeSink {
    /**
     * Weak so the sink never extends the Context's lifetime. After collection, every setter here
     * becomes a logged no-op.
     */
    public final WeakReference contextRef;

    public AnalyticsLogSink(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.contextRef = new WeakReference(context);
    }

    /**
     * Calls SdkCoordinator.getInstance with the live Context each time. A null return tells the
     * caller to drop the value.
     */
    public final SdkCoordinator getAnalytics() {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            minevel.MinevelSdk.Companion.logNotInitialized();
            return null;
        }
        return SdkCoordinator.getInstance(context);
    }

    @Override
    public void setUserId(String userId) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setUserId(userId);
        }
    }

    @Override
    public void setUtmTerm(String utmTerm) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setUtmTerm(utmTerm);
        }
    }

    @Override
    public void setUtmMedium(String utmMedium) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setUtmMedium(utmMedium);
        }
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setPhoneNumber(phoneNumber);
        }
    }

    @Override
    public void setUtmSource(String utmSource) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setUtmSource(utmSource);
        }
    }

    @Override
    public void setMonthOfBirth(int month) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setMonthOfBirth(month);
        }
    }

    @Override
    public void setDayOfBirth(int day) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setDayOfBirth(day);
        }
    }

    @Override
    public void setYearOfBirth(int year) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setYearOfBirth(year);
        }
    }

    @Override
    public void setAttribute(String key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setAttribute(key, value);
        }
    }

    @Override
    public void setCity(String city) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setCity(city);
        }
    }

    @Override
    public void setLastName(String lastName) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setLastName(lastName);
        }
    }

    @Override
    public void setFirstName(String firstName) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setFirstName(firstName);
        }
    }

    @Override
    public void setEmail(String email) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setEmail(email);
        }
    }

    @Override
    public void setUtmContent(String utmContent) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setUtmContent(utmContent);
        }
    }

    @Override
    public void setName(String name) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setName(name);
        }
    }

    @Override
    public void setUtmCampaign(String utmCampaign) {
        SdkCoordinator analytics = getAnalytics();
        if (analytics != null) {
            analytics.setUtmCampaign(utmCampaign);
        }
    }
}
