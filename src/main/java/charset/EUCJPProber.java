/*
 * Maps a byte pair to (high-161)*94+low-161, e.g. 176,161 gives 1410; high bytes below 161 give
 * -1.
 */
package charset;

public class EUCJPProber extends MultiByteProber {

    @Override
    protected int getOrder(byte[] buf, int offset) {
        int high = 0xFF & buf[offset];
        if (high >= 161) {
            return (((high - 161) * 94) + (buf[offset + 1] & 255)) - 161;
        }
        return -1;
    }
}
