package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Stand-in for FFmpegMediaMetadataRetriever (wseemann.media, which no registry here serves): it
 * hands every call on to the platform's android.media.MediaMetadataRetriever, which does the
 * same work.
 */
public class FFmpegMediaMetadataRetriever {
    /**
     * An int platform key here; the library's own keys are strings.
     */
    public static final int METADATA_KEY_DURATION = MediaMetadataRetriever.METADATA_KEY_DURATION;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(path);
        }
    }

    public String extractMetadata(int key) {
        return retriever.extractMetadata(key);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }
}
