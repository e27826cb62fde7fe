/*
 * Scores how closely a byte stream fits a character frequency table. update counts each two-byte
 * chunk for which the subclass's getOrder gives a non-negative order, and also counts it as
 * frequent when the table entry for that order is below 512. getConfidence turns these counts into
 * a score between 0.01 and 0.99.
 */
package charset;

public abstract class CharsetProber {

    protected boolean active;

    private int frequentChars;

    protected int[] distribution;

    protected float typicalRatio;

    private int totalChars;

    public CharsetProber() {
        reset();
    }

    public float getConfidence() {
        if (totalChars > 0 && frequentChars > 4) {
            if (totalChars != frequentChars) {
                // Ratio of frequent to other chars, scaled by typicalRatio; e.g. 10 frequent of 15
                // total with ratio 0.3 gives 10/5*0.3 = 0.6.
                float res = frequentChars / ((totalChars - frequentChars) + 0.0f) * typicalRatio;
                if (res < 0.99f) {
                    return res;
                }
            }
            return 0.99f;
        }
        return 0.01f;
    }

    protected abstract int getOrder(byte[] buf, int offset);

    public boolean hasEnoughData() {
        return (totalChars > 1024);
    }

    public void update(byte[] buf, int offset, int length) {
        int order;
        if (length == 2) {
            order = getOrder(buf, offset);
        } else {
            order = -1;
        }

        if (order >= 0) {
            totalChars++;
            // An order past the table's end still counts toward the total but never as frequent.
            if (order < distribution.length && 512 > distribution[order]) {
                frequentChars++;
            }
        }
    }

    public void reset() {
        active = false;
        totalChars = frequentChars = 0;
    }
}
