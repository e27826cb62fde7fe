/*
 * Tests the font file helpers. createTempFontFile makes a fresh file in the cache directory with a
 * .font prefix, copyStreamToFile writes a stream's bytes into it, and closeQuietly closes without
 * letting an IOException out.
 */
package font;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatUtilTest {

    @Test
    public void fontBytesAreCopiedToATempFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = TypefaceCompatUtil.createTempFontFile(context);
        assertEquals(context.getCacheDir(), file.getParentFile());
        assertTrue(file.getName().startsWith(".font"));
        // A second call must give a different file, so the two calls do not share one.
        assertNotEquals(file, TypefaceCompatUtil.createTempFontFile(context));

        byte[] font = {0, 1, 0, 0, 'f', 'o', 'n', 't'};
        assertTrue(TypefaceCompatUtil.copyStreamToFile(file, new ByteArrayInputStream(font)));
        assertArrayEquals(font, Files.readAllBytes(file.toPath()));
        // Copying one byte over the eight leaves only that byte, so the copy replaces the file's
        // content rather than appending to it.
        assertTrue(TypefaceCompatUtil.copyStreamToFile(file, new ByteArrayInputStream(new byte[] {9})));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void closeQuietlySwallowsFailures() {
        // Null must be accepted without an exception.
        TypefaceCompatUtil.closeQuietly(null);
        boolean[] closed = {false};
        TypefaceCompatUtil.closeQuietly(new Closeable() {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                throw new IOException("disk gone");
            }
        });
        // The flag proves close ran, even though its IOException never reached the test.
        assertTrue(closed[0]);
    }
}
