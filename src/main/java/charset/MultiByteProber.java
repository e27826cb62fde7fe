package charset;

import org.mozilla.universalchardet.prober.distributionanalysis.JISDistributionAnalysis;

/**
 * Base of the two-byte probers: scores their orders against the JIS character frequency table,
 * the one both subclasses' orders index into.
 */
public abstract class MultiByteProber extends CharsetProber {

    // The table is private to juniversalchardet; its analysers hand it to their subclasses.
    private static final int[] JIS_DISTRIBUTION = new JISDistributionAnalysis() {
        // Hands the protected table out through this anonymous subclass.
        int[] table() {
            return charToFreqOrder;
        }

        @Override
        protected int getOrder(byte[] buf, int offset) {
            // Never called; the subclass exists only for table().
            return -1;
        }
    }.table();

    public MultiByteProber() {
        // Every prober shares this one array, so it must never be written to.
        distribution = JIS_DISTRIBUTION;
        typicalRatio = JISDistributionAnalysis.JIS_TYPICAL_DISTRIBUTION_RATIO;
    }
}
