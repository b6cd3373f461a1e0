// Stand-in for com.huawei.hms.push.HmsMessageService of Huawei Push Kit (an AAR from Huawei's repository).
// In the real kit the HMS core service delivers messages and tokens to it; there is no HMS core here, so the
// callbacks are only reached when called directly.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
