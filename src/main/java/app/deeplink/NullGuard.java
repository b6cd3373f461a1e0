package app.deeplink;

/**
 * Applied to each entry of the event callback lists.
 */
public abstract class NullGuard {
    // Throws when handed any non-null value.
    public static void requireNull(Object value) {
        if (value != null) throw new ClassCastException();
    }
}
