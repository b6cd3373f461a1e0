/*
 * Contract for reading and replacing a Consent value and for managing the callbacks that are told
 * when it changes.
 */
package app.consent;

import app.privacy.Consent;
import app.privacy.ConsentCallback;

public interface ConsentManager {
    void addCallback(ConsentCallback callback);

    void clearCallbacks();

    Consent getConsent();

    void removeCallback(ConsentCallback callback);

    void setConsent(Consent consent);
}
