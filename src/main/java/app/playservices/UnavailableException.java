/*
 * An unavailability failure that carries only a message and passes it to ServiceException.
 */
package app.playservices;

import app.exception.ServiceException;

public class UnavailableException extends ServiceException {
    public UnavailableException(String message) {
        super(message);
    }
}
