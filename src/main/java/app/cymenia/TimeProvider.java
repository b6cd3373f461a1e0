/*
 * Supplies the current wall-clock time as epoch milliseconds.
 */
package app.cymenia;

public final class TimeProvider {
    public final long now() {
        return System.currentTimeMillis();
    }
}
