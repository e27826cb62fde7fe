package kr.co.tellalio.libaxis.util;

import java.util.ArrayList;

/**
 * Stand-in for the native player library's HWDecoderUtil (kr.co.tellalio.libaxis, which no
 * registry serves): it keeps the per-chipset decoder options the blacklist hands it. With no
 * native decoder there is nothing to apply them to.
 */
public class HWDecoderUtil {

    public static class DecoderBySOC {
        public final String key;
        public final String value;
        public final String option;

        public DecoderBySOC(String key, String value, String option) {
            this.key = key;
            this.value = value;
            this.option = option;
        }
    }

    private static final ArrayList<DecoderBySOC> decoderOptions = new ArrayList<DecoderBySOC>();

    public static synchronized void addDecoderOption(String key, String value, String option) {
        decoderOptions.add(new DecoderBySOC(key, value, option));
    }
}
