/*
 * ConsentManager that always reports Consent.GRANTED and keeps no state. setConsent changes
 * nothing, callbacks are never stored or called, and clearing or removing them has nothing to act
 * on.
 */
package app.consent;

import app.privacy.Consent;
import app.privacy.ConsentCallback;

import pf.Intrinsics;

public final class NoOpConsentManager implements ConsentManager {
    @Override // app.consent.ConsentManager
    public void addCallback(ConsentCallback callback) {
        Intrinsics.e(callback, "callback");
    }

    @Override // app.consent.ConsentManager
    public Consent getConsent() {
        return Consent.GRANTED;
    }

    @Override // app.consent.ConsentManager
    public void setConsent(Consent consent) {
        Intrinsics.e(consent, "consent");
    }

    @Override // app.consent.ConsentManager
    public void clearCallbacks() {
    }

    @Override // app.consent.ConsentManager
    public void removeCallback(ConsentCallback callback) {
        Intrinsics.e(callback, "callback");
    }
}
