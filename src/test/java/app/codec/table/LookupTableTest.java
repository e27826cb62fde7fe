/*
 * Checks that LookupTable reads a byte as unsigned when indexing its short table, so 0xFF reaches
 * entry 255, and that byteAt returns the stored bytes.
 */
package app.codec.table;

import static org.junit.Assert.*;

import org.junit.Test;

public class LookupTableTest {

    @Test
    public void bytesAreLookedUpUnsigned() {
        short[] shorts = new short[256];
        shorts[255] = 42;
        shorts[1] = 7;
        LookupTable table = new LookupTable(shorts, new byte[] {5, 6}, 0.9f, true, "x-test") {};
        assertEquals(42, table.lookupShort((byte) 0xFF));
        assertEquals(7, table.lookupShort((byte) 1));
        assertEquals(6, table.byteAt(1));
    }
}
