/*
 * Legacy exception that also records a millisecond value alongside its message.
 */
package app.exception;

public class TimedException extends LegacyException {
    private final long millis;

    public TimedException(String message, long millis) {
        super(message);
        this.millis = millis;
    }
}
