/*
 * Adds session-id helpers to DealCache: writes with a fixed expiry, removal of the three id keys,
 * and re-storing usid and sid under a new expiry.
 */
package app.cymenia;

import android.app.Application;
import app.log.DealCache;
import kotlin.jvm.internal.Intrinsics;

public final class SessionStorage extends DealCache {
    public SessionStorage(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
    }

    public final void clearDealIds() {
        remove("cymeNiaUuid");
        remove("cymeNiaUsid");
        remove("cymeNiaSid");
    }

    public final void putIntWithExpiry(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // 7200 seconds, so a value written here expires two hours later.
        putInt(key, value, 7200);
    }

    public final void putStringWithExpiry(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        putString(key, value, 7200);
    }

    /**
     * Only usid and sid are rewritten; uuid keeps its expiry, and a missing key is skipped rather
     * than stored.
     */
    public final void refreshSessionIds(int expirySeconds) {
        String usid = getString("cymeNiaUsid");
        if (usid != null) {
            putString("cymeNiaUsid", usid, expirySeconds);
        }
        String sid = getString("cymeNiaSid");
        if (sid != null) {
            putString("cymeNiaSid", sid, expirySeconds);
        }
    }
}
