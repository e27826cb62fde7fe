/*
 * Deprecated application exception that carries only a message.
 */
package app.exception;

@Deprecated
public class LegacyException extends AppException {
    public LegacyException(String message) {
        super(message);
    }
}
