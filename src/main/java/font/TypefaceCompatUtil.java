package font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility methods for font resources and font files.
 */
public class TypefaceCompatUtil {

    /**
     * Closes the given closeable quietly. Catch and discard any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored, and an IOException from close is swallowed, so this is safe
        // to call from finally blocks.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Copy the given raw resource to the given file.
     */
    public static boolean copyRawResourceToFile(File file, Resources res, int id) {
        // The raw resource stream is closed here on every path; copyStreamToFile itself never
        // closes the stream it is given.
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return copyStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Copy the given input stream to the given file.
     */
    public static boolean copyStreamToFile(File file, InputStream is) {
        // Disk writes are allowed for this thread only for the copy, and the previous policy is
        // restored in finally on every path.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream fos = null;
        try {
            // Append is false, so an existing file is truncated. On an IOException the file may be
            // left partly written while false is returned.
            fos = new FileOutputStream(file, false /* append */);
            final byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = is.read(buffer)) != -1) {
                fos.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil",
                    "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(fos);
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Creates an empty private file under application's cache directory.
     * @param context Context to create private files for font cache.
     * @return the temporal private file, or null if none could be created.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();

        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids keep concurrent callers from racing on the same names. For
        // example, pid 1234 and tid 5678 give ".font1234-5678-0" through ".font1234-5678-99".
        final String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; ++i) {
            final File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile succeeds only if the file did not already exist. Existing names
                // and IO errors move on to the next index, and null is returned after 100
                // failures.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Create mmap-ed ByteBuffer from a file pointed by the URI.
     *
     * @param context Application context
     * @param uri The URI to the file to be mapped.
     * @return The mapped byte buffer if the file is successfully mapped, null otherwise.
     *
     */
    public static ByteBuffer mapFileFromUri(Context context, CancellationSignal cancellationSignal,
            Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel  = fis.getChannel();
                long size = channel.size();
                // Per FileChannel.map, the mapping stays valid after the channel and descriptor
                // are closed by the try-with-resources blocks.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
