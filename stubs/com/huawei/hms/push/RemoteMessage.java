// Stand-in for com.huawei.hms.push.RemoteMessage of Huawei Push Kit (an AAR from Huawei's repository).
// Holds the message's data payload, a JSON string as HMS delivers it.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
