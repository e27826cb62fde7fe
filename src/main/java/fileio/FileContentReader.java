/*
 * Reads a whole file as UTF-8 text for FileContents.ContentReader by opening a buffered stream on
 * the file's path and passing it to IOUtils.toString.
 */
package fileio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import font.TypefaceCompatUtil;

class FileContentReader implements FileContents.ContentReader {
    private static String readFileToString(String path) throws IOException {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(path)) ;
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } finally {
            // This runs in finally, so the stream is closed even when the read throws. The
            // IOException still reaches the caller.
            TypefaceCompatUtil.closeQuietly(inputStream);
        }
    }

    @Override
    public String read(File file)
            throws IOException {
        return readFileToString(file.getPath());
    }
}
