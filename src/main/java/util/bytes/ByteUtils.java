/*
 * Static byte helpers: region compare, bounds checks, byte-order swaps and rethrowing any
 * Throwable unchecked.
 */
package util.bytes;

import java.nio.charset.Charset;

final class ByteUtils {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    // Compares byteCount bytes of two arrays, starting at the given offsets.
    public static boolean regionEquals(byte[] sourceArr, int sourcePos, byte[] targetArr, int targetPos, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (sourceArr[i + sourcePos] != targetArr[i + targetPos]) {
                return false;
            }
        }
        return true;
    }

    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // (offset | byteCount) is negative if either is; size - offset avoids overflowing offset +
        // byteCount. Example: size 10, offset 4, byteCount 7 gives 6 < 7 and throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    public static int reverseBytesInt(int i) {
        // Example: 0x12345678 becomes 0x78563412; >>> keeps the top byte from sign-extending.
        return (i & 0xff) << 24 | (i & 0xff00) << 8 | (i & 0xff0000) >>> 8 | (i & 0xff000000) >>> 24;
    }

    public static short reverseBytesShort(short s) {
        int i = s & 0xffff;
        return (short) ((i & 0xff) << 8 | (i & 0xff00) >>> 8);
    }

    /**
     * The cast to T is erased, so checked exceptions propagate without being declared.
     */
    private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public static void rethrow(Throwable th) {
        throwUnchecked(th);
    }
}
