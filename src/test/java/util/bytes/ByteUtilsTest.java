/*
 * Tests byte-order reversal, region comparison, offset and count checks, and the rethrowing of
 * checked exceptions unchanged.
 */
package util.bytes;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void bytesAreSwappedAndCompared() {
        assertEquals(0x44332211, ByteUtils.reverseBytesInt(0x11223344));
        // A set top bit must not spread: 0x88 moves to the low byte with no sign extension.
        assertEquals(0x11223388, ByteUtils.reverseBytesInt(0x88332211));
        // Short reversal turns bytes 80 01 into 01 80.
        assertEquals((short) 0x0180, ByteUtils.reverseBytesShort((short) 0x8001));
        byte[] a = {1, 2, 3, 4};
        byte[] b = {9, 2, 3, 9};
        // From offset 1 with length 2 both arrays hold {2, 3}; from offset 0 they start with 1
        // against 9.
        assertTrue(ByteUtils.regionEquals(a, 1, b, 1, 2));
        assertFalse(ByteUtils.regionEquals(a, 0, b, 0, 2));
    }

    @Test
    public void rangesOutsideTheSizeAreRefused() {
        // Offset 4 plus 6 bytes ends exactly at size 10 and passes; a count of 7 would end at 11.
        ByteUtils.checkOffsetAndCount(10, 4, 6);
        try {
            ByteUtils.checkOffsetAndCount(10, 4, 7);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("size=10 offset=4 byteCount=7", e.getMessage());
        }
        try {
            // Offset plus count overflows a long here, and the check must still refuse it.
            ByteUtils.checkOffsetAndCount(Long.MAX_VALUE, 1, Long.MAX_VALUE);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void checkedExceptionsAreRethrownUnchanged() {
        IOException failure = new IOException("boom");
        try {
            // rethrow lets a checked IOException out without wrapping it, so the same object is
            // caught.
            ByteUtils.rethrow(failure);
            fail();
        } catch (Throwable t) {
            assertSame(failure, t);
        }
    }
}
