/*
 * Tests that SJISProber and EUCJPProber give higher confidence to real Japanese text in their own
 * encoding than to seeded random two-byte pairs, and that a few characters are not enough data to
 * judge.
 */
package charset;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.util.Random;

import org.junit.Test;

/** The two-byte probers score Japanese text against the JIS frequency table. */
public class MultiByteProberTest {

    private static final String TEXT = "日本語の文章です。今日は天気が良いので、友達と一緒に公園へ散歩に行きました。"
            + "学校の先生は新しい本を読んでいます。私たちは毎朝七時に起きて、電車で会社に行きます。";

    /**
     * Each character is encoded on its own, so every update() call gets one whole character's
     * bytes in the named charset.
     */
    private static float feed(CharsetProber prober, String text, String charset) {
        for (char c : text.toCharArray()) {
            byte[] b = String.valueOf(c).getBytes(Charset.forName(charset));
            prober.update(b, 0, b.length);
        }
        return prober.getConfidence();
    }

    /**
     * Random(1) makes the 100 pairs the same on every run; the first byte falls in lead to lead+13
     * and the second in 0xA1 to 0xEE (0xA1 + 93).
     */
    private static float feedRandom(CharsetProber prober, int lead) {
        Random random = new Random(1);
        byte[] pair = new byte[2];
        for (int i = 0; i < 100; i++) {
            pair[0] = (byte) (lead + random.nextInt(14));
            pair[1] = (byte) (0xA1 + random.nextInt(94));
            prober.update(pair, 0, 2);
        }
        return prober.getConfidence();
    }

    @Test
    public void japaneseTextScoresAboveUnrelatedBytes() {
        CharsetProber sjis = new SJISProber();
        float random = feedRandom(sjis, 0xE0);
        // reset() clears what the random bytes left behind, so the text score depends on the text
        // alone.
        sjis.reset();
        float text = feed(sjis, TEXT, "Shift_JIS");
        assertTrue(text + " vs " + random, text > 0.9f && random < 0.5f);

        CharsetProber eucjp = new EUCJPProber();
        random = feedRandom(eucjp, 0xD0);
        eucjp.reset();
        text = feed(eucjp, TEXT, "EUC-JP");
        assertTrue(text + " vs " + random, text > 0.9f && random < 0.5f);
    }

    @Test
    public void fewCharactersGiveNoConfidence() {
        CharsetProber prober = new SJISProber();
        // Three characters leave the prober without enough data, and it reports exactly 0.01
        // rather than a computed score.
        assertEquals(0.01f, feed(prober, "日本語", "Shift_JIS"), 0f);
        assertFalse(prober.hasEnoughData());
    }
}
