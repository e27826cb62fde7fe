package errors;

/**
 * Unchecked root of the application's own exceptions.
 */
public class BaseException extends RuntimeException {
    public BaseException(String message) {
        super(message);
    }

    /**
     * This keeps the cause, so its stack trace is reported along with this one.
     */
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
