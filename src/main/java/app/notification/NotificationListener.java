package app.notification;

/**
 * Told when the user clicks a Minevel push notification (SdkCoordinator.notifyNotificationClicked).
 */
public interface NotificationListener {
    void onNotificationClicked(NotificationPayload notification);
}
