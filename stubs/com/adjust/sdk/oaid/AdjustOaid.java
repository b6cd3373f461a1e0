// Stand-in for com.adjust.sdk.oaid.AdjustOaid of the Adjust OAID plugin (an AAR, not on the plain class path).
// The real one turns on reading the device's OAID (a device service) for Adjust; here the request is only recorded.
package com.adjust.sdk.oaid;

import android.content.Context;

public class AdjustOaid {
    private static volatile boolean oaidReadingEnabled;

    public static void readOaid(Context context) {
        oaidReadingEnabled = true;
    }

    /** Whether readOaid has been called in this process. */
    public static boolean isOaidReadingEnabled() {
        return oaidReadingEnabled;
    }
}
