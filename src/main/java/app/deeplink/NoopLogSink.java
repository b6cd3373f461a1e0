/*
 * Takes no Context and never reaches SdkCoordinator, so it can be built with no arguments and used
 * before anything is set up. It has the same setter set as AnalyticsLogSink, which makes the two
 * interchangeable behind UserAttributeSink.
 */
package app.deeplink;

import sink.UserAttributeSink;

import kotlin.jvm.internal.Intrinsics;

/**
 * Drop-in sink for when the SDK is not active. Every setter discards its value and only calls
 * logNoop, so nothing is stored or forwarded. setAttribute still runs its key check before
 * reporting.
 */
public final class NoopLogSink implements UserAttributeSink {
    /**
     * Every setter funnels through this one method, so changing how the not-initialized case is
     * reported changes it for all of them at once.
     */
    private void logNoop() {
        minevel.MinevelSdk.Companion.logNotInitialized();
    }

    @Override
    public void setUserId(String userId) {
        logNoop();
    }

    @Override
    public void setUtmTerm(String utmTerm) {
        logNoop();
    }

    @Override
    public void setUtmMedium(String utmMedium) {
        logNoop();
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        logNoop();
    }

    @Override
    public void setUtmSource(String utmSource) {
        logNoop();
    }

    @Override
    public void setMonthOfBirth(int month) {
        logNoop();
    }

    @Override
    public void setDayOfBirth(int day) {
        logNoop();
    }

    @Override
    public void setYearOfBirth(int year) {
        logNoop();
    }

    @Override
    public void setAttribute(String key, Object value) {
        // Keeps the same null-key contract as AnalyticsLogSink, so a null key throws here before
        // the not-initialized report, just as it would with the active sink.
        Intrinsics.checkNotNullParameter(key, "key");
        logNoop();
    }

    @Override
    public void setCity(String city) {
        logNoop();
    }

    @Override
    public void setLastName(String lastName) {
        logNoop();
    }

    @Override
    public void setFirstName(String firstName) {
        logNoop();
    }

    @Override
    public void setEmail(String email) {
        logNoop();
    }

    @Override
    public void setUtmContent(String utmContent) {
        logNoop();
    }

    @Override
    public void setName(String name) {
        logNoop();
    }

    @Override
    public void setUtmCampaign(String utmCampaign) {
        logNoop();
    }
}
