package kr.co.tellalio.libaxis.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;

import kr.co.tellalio.libaxis.LibAxis;
import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Stand-in for the native player library's AxisUtil (kr.co.tellalio.libaxis, which no registry
 * serves): the storage root, the CPU check (no native code, so every CPU will do), and a
 * thumbnail taken from the frame the platform's metadata retriever gives (through the
 * FFmpegMediaMetadataRetriever stand-in).
 */
public class AxisUtil {

    public static File getInternalStorage() {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    /** The reason the CPU check failed; it never fails here. */
    public static String getErrorMsg() {
        return null;
    }

    /**
     * ARGB_8888 pixels (width x height x 4 bytes) of the frame at the given fraction of the media,
     * or null when there is none.
     */
    public static byte[] getThumbnail(LibAxis libAxis, Uri uri, int width, int height, float position, Context context) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeUs = duration == null ? 0 : (long) (Long.parseLong(duration) * position * 1000);
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame == null) {
                return null;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true).copy(Bitmap.Config.ARGB_8888, false);
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            scaled.copyPixelsToBuffer(pixels);
            return pixels.array();
        } catch (RuntimeException e) {
            return null;
        } finally {
            retriever.release();
        }
    }
}
