package fileio;

import java.io.File;
import java.io.IOException;

/**
 * This class holds only the ContentReader type and has no members of its own.
 */
public final class FileContents {

    /**
     * Reads a whole file into a string.
     */
    public interface ContentReader {
        String read(File file) throws IOException;
    }
}
