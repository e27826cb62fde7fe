/*
 * Maps a byte pair to an order: lead bytes 129–159 and 224–239 form consecutive rows of 188, and
 * any other lead byte gives -1.
 */
package charset;

public class SJISProber extends MultiByteProber {
    
    @Override
    protected int getOrder(byte[] buf, int offset) {
        int cell;
        int high = 255 & buf[offset];
        if (high >= 129 && high <= 159) {
            cell = high - 129;
        } else if (high < 224 || high > 239) {
            return -1;
        } else {
            cell = (high - 224) + 31;
        }
        int order = cell * 188;
        offset++;
        int low = 255 & buf[offset];
        cell = order + (low - 64);
        // Low bytes of 128 and up shift down one, so lead 129 with low 128 gives 63 rather than
        // 64.
        if (low >= 128) {
            return cell - 1;
        }
        return cell;
    }
}
