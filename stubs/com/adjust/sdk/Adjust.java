// Stand-in for com.adjust.sdk.Adjust of the Adjust SDK v5 (an AAR, not on the plain class path).
// Attribution is Adjust's server job; here each deep link handed over is only recorded, so it can be read back.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final List<Uri> processedDeeplinks = new ArrayList<>();

    public static synchronized void processDeeplink(AdjustDeeplink adjustDeeplink, Context context) {
        processedDeeplinks.add(adjustDeeplink.getUrl());
    }

    /** The deep-link URIs handed to processDeeplink so far, oldest first. */
    public static synchronized List<Uri> getProcessedDeeplinks() {
        return new ArrayList<>(processedDeeplinks);
    }
}
