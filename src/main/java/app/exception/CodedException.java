/*
 * Application exception that also stores an integer code alongside its message.
 */
package app.exception;

public class CodedException extends AppException {
    private final int code;

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }
}
