package kr.co.tellalio.libaxis;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Stand-in for the native player library's Media (kr.co.tellalio.libaxis, which no registry
 * serves). It decodes nothing: its length and tracks are what the platform's metadata retriever
 * (through the FFmpegMediaMetadataRetriever stand-in) reports for the uri, none when it cannot
 * read it, and the decoder options have nothing to act on.
 */
public class Media {

    public static class Track {
        public int type;
    }

    public static class VideoTrack extends Track {
        public String codec;
        public int bitrate;
        public int frameRateNum, frameRateDen;
        public int width, height;
    }

    public static class AudioTrack extends Track {
        public String codec;
        public int channels;
        public int rate;
    }

    private final Uri uri;
    private ArrayList<Track> tracks = null;
    private long length = 0;

    public Media(LibAxis libAxis, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
    }

    public int getTrackCount() {
        return parse().size();
    }

    public Track getTrack(int index) {
        ArrayList<Track> list = parse();
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void release() {
    }

    long getLength() {
        parse();
        return length;
    }

    /** A local file that is not there cannot be opened; a remote one is taken as it comes. */
    boolean isMissing() {
        String scheme = uri.getScheme();
        return (scheme == null || scheme.equals("file")) && !new File(uri.getPath()).exists();
    }

    VideoTrack getVideoTrack() {
        for (Track track : parse()) {
            if (track.type == 1) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    private ArrayList<Track> parse() {
        if (tracks != null) {
            return tracks;
        }
        tracks = new ArrayList<Track>();
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
            length = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            if (width > 0) {
                VideoTrack video = new VideoTrack();
                video.type = 1;
                video.width = width;
                video.height = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                video.bitrate = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                tracks.add(video);
            }
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                AudioTrack audio = new AudioTrack();
                audio.type = 0;
                tracks.add(audio);
            }
        } catch (RuntimeException e) {
            // unreadable: no tracks and no length, as for a live stream
        } finally {
            retriever.release();
        }
        return tracks;
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
