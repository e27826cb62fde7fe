/*
 * Checks that the app's exception types keep the message and cause they are given and sit where
 * expected in the type hierarchy.
 */
package app.exception;

import static org.junit.Assert.*;

import app.playservices.UnavailableException;

import org.junit.Test;

public class ExceptionsTest {

    @Test
    public void messagesAndCausesAreKept() {
        IllegalStateException cause = new IllegalStateException("socket closed");
        RuntimeException service = new ServiceException("sync failed", cause);
        assertEquals("sync failed", service.getMessage());
        assertSame(cause, service.getCause());

        // UnavailableException is both an AppException and a ServiceException, and when built with
        // a message only it has no cause.
        AppException unavailable = new UnavailableException("no play services");
        assertTrue(unavailable instanceof ServiceException);
        assertEquals("no play services", unavailable.getMessage());
        assertNull(unavailable.getCause());

        // TimedException, which also takes a long, is a LegacyException.
        AppException timed = new TimedException("too slow", 3000L);
        assertTrue(timed instanceof LegacyException);
        assertEquals("too slow", timed.getMessage());
        assertEquals("bad code", new CodedException(7, "bad code").getMessage());
    }
}
