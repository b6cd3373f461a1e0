package com.zennemex.love_coffee;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.onesignal.a4_2;

/**
 * Passes received Huawei push messages and new push tokens on to OneSignal.
 */
public class YourHmsMessageService extends HmsMessageService {
    /**
     * HMS Push Kit calls this for each incoming push message.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        a4_2.a(this, message);
    }

    /**
     * HMS calls this whenever the device's push token is issued or refreshed.
     */
    @Override
    public void onNewToken(String token) {
        a4_2.b(this, token);
    }
}
