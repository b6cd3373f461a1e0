// Stand-in for com.adjust.sdk.AdjustDeeplink of the Adjust SDK v5 (an AAR, not on the plain class path).
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    private final Uri url;

    public AdjustDeeplink(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
