package sink;

/**
 * User-profile side of the SDK's public API. AnalyticsLogSink forwards to the SDK; NoopLogSink
 * stands in before the SDK is created.
 */
public interface UserAttributeSink {
    void setUserId(String userId);

    void setUtmTerm(String utmTerm);

    void setUtmMedium(String utmMedium);

    void setPhoneNumber(String phoneNumber);

    void setUtmSource(String utmSource);

    void setMonthOfBirth(int month);

    void setDayOfBirth(int day);

    void setYearOfBirth(int year);

    void setAttribute(String key, Object value);

    void setCity(String city);

    void setLastName(String lastName);

    void setFirstName(String firstName);

    void setEmail(String email);

    void setUtmContent(String utmContent);

    void setName(String name);

    void setUtmCampaign(String utmCampaign);
}
