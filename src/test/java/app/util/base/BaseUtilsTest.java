/*
 * Robolectric tests for two helpers. LogWriter sends text to the log under its tag one finished
 * line at a time and holds back any unfinished tail until close. Preconditions hands back a value
 * it accepts and throws on a negative number or a null.
 */
package app.util.base;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void logWriterSendsWholeLines() {
        LogWriter writer = new LogWriter("lw");
        // "first\nsec" is nine characters, so "first" is logged and "sec" is held until a later
        // write ends the line.
        writer.write("first\nsec".toCharArray(), 0, 9);
        // This completes "second"; the empty line between the two newlines adds no entry, and
        // "third" stays buffered.
        writer.write("ond\n\nthird".toCharArray(), 0, 10);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lw")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("first", "second"), logged);
        writer.close();
        // Closing flushes the held "third" as the third entry, index 2, after "first" and
        // "second".
        assertEquals("third", ShadowLog.getLogsForTag("lw").get(2).msg);
    }

    @Test
    public void preconditionsRefuseBadValues() {
        assertEquals(0, Preconditions.checkNonNegative(0));
        try {
            Preconditions.checkNonNegative(-1);
            fail();
        } catch (IllegalArgumentException e) {
            // A refusal without a message text leaves getMessage() null.
            assertNull(e.getMessage());
        }
        try {
            Preconditions.checkNotNullWithMessage(null, null);
            fail();
        } catch (NullPointerException e) {
            // When the message argument is itself null, the exception message is the four-letter
            // text "null" rather than a null reference.
            assertEquals("null", e.getMessage());
        }
        assertEquals("x", Preconditions.checkNotNull("x"));
    }
}
