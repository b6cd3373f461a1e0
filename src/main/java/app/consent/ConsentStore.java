/*
 * Holds the current Consent and a list of ConsentCallback listeners, and calls each listener with
 * the old and new value whenever setConsent installs a different object. Adding, removing,
 * clearing and replacing all synchronize on the store. getConsent reads the volatile field without
 * taking the lock.
 */
package app.consent;

import app.privacy.Consent;
import app.privacy.ConsentCallback;

import java.util.Iterator;
import java.util.LinkedList;

import pf.Intrinsics;

public final class ConsentStore implements ConsentManager {
    /**
     * Kept in registration order and may hold the same callback more than once; remove drops only
     * the first match, so a callback added twice is called twice per change until it is removed
     * twice.
     */
    public final LinkedList callbacks;
    /**
     * Volatile so getConsent, which is not synchronized, sees the latest value written under the
     * lock.
     */
    public volatile Consent consent;

    public ConsentStore(Consent consent) {
        Intrinsics.e(consent, "consent");
        this.callbacks = new LinkedList();
        this.consent = consent;
    }

    @Override // app.consent.ConsentManager
    public synchronized void addCallback(ConsentCallback callback) {
        Intrinsics.e(callback, "callback");
        this.callbacks.add(callback);
    }

    @Override // app.consent.ConsentManager
    public Consent getConsent() {
        return this.consent;
    }

    @Override // app.consent.ConsentManager
    public synchronized void setConsent(Consent consent) {
        Intrinsics.e(consent, "consent");
        // Identity check: passing the object already stored returns without calling any callback.
        if (consent == this.consent) {
            return;
        }
        Consent prevConsent = this.consent;
        this.consent = consent;
        // Runs while the lock is still held, so callbacks for successive changes are delivered in
        // the order the setConsent calls complete.
        notifyListeners(prevConsent, consent);
    }

    @Override // app.consent.ConsentManager
    public synchronized void clearCallbacks() {
        this.callbacks.clear();
    }

    @Override // app.consent.ConsentManager
    public synchronized void removeCallback(ConsentCallback callback) {
        Intrinsics.e(callback, "callback");
        this.callbacks.remove(callback);
    }

    /**
     * Walks the list in insertion order, passing both the old and the new value to every
     * registered callback.
     */
    public final void notifyListeners(Consent prevConsent, Consent consent) {
        Iterator it = this.callbacks.iterator();
        while (it.hasNext()) {
            ((ConsentCallback) it.next()).onConsentChanged(prevConsent, consent);
        }
    }
}
