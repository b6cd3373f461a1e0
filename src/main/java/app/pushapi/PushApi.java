package app.pushapi;

import app.notification.NotificationListener;

/**
 * The SDK's push module as the core and the public facade see it. A message is whatever a push
 * service hands the app (for FCM a RemoteMessage); the registered push handlers say whether it
 * carries push data.
 */
public interface PushApi {

    /** Adds a listener told when the user clicks a Minevel push notification. */
    void addListener(NotificationListener listener);

    /** True when the message is a Minevel push. */
    boolean isMinevelPush(Object message);

    /** Shows the message if it is a Minevel push; true when it was taken. */
    boolean handlePushMessage(Object message);
}
