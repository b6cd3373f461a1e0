package app.notification;

/**
 * Outcome of a delivery rule (blackout window, expiry) for one push. value() is the code sent in
 * the notification_received receipt.
 */
public enum BlackoutStatus {
    UNSPECIFIED(0),
    INVALID(1),
    BLOCK(2),
    ALLOW(3);

    private final int value;

    BlackoutStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
