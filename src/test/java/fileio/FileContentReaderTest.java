/*
 * Checks that FileContentReader returns a file's whole text decoded as UTF-8, and throws
 * FileNotFoundException for a file that does not exist.
 */
package fileio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FileContentReaderTest {

    @Test
    public void readsTheWholeFileAsUtf8() throws Exception {
        File file = File.createTempFile("caption", ".smi");
        file.deleteOnExit();
        // Five hundred copies of a line with Korean and accented letters make a multi-kilobyte
        // file of multibyte UTF-8, so any truncation or wrong decoding shows in the comparison.
        String text = "<SAMI>\n자막 línea\n</SAMI>\n".repeat(500);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        FileContents.ContentReader reader = new FileContentReader();
        assertEquals(text, reader.read(file));

        try {
            reader.read(new File(file.getPath() + ".missing"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
