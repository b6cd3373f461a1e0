package app.notification;

/**
 * A push's "blackout" object does not have the shape BlackoutWindow.parse expects.
 */
public class BlackoutSchemaException extends Exception {
    public BlackoutSchemaException(String message) {
        super(message);
    }

    public BlackoutSchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
