/*
 * Keeps one process-wide LibAxis and one MediaPlayer bound to it, each created lazily under the
 * class lock. getMediaPlayer builds the library first when needed. restart releases the player and
 * then the library, builds a new library from the current options, and leaves the player null so
 * the next getMediaPlayer call creates a fresh one.
 */
package app.device2;

import android.content.Context;
import android.preference.PreferenceManager;

import com.tellalio.starplayer.StarplayerApplication;

import app.device.LogHelper;

import kr.co.tellalio.libaxis.LibAxis;
import kr.co.tellalio.libaxis.MediaPlayer;
import kr.co.tellalio.libaxis.util.AxisUtil;

public class LibAxisHolder {

    private static LibAxis libAxis = null;
    private static MediaPlayer mediaPlayer = null;

    public synchronized static LibAxis getLibAxis() throws IllegalStateException {

        if(libAxis == null){
            Context context = StarplayerApplication.getAppContext();
            PreferenceManager.getDefaultSharedPreferences(context);
            // The CPU check throws before construction, so libAxis stays null and a later call
            // tries again.
            final boolean compatible = AxisUtil.hasCompatibleCPU(context);
            if (!compatible) {
                LogHelper.logErrorSkipped(true, "VLCInstance", "hasCompatibleCPU: " + AxisUtil.getErrorMsg());
                throw new IllegalStateException("LibVLC initialisation failed: " + AxisUtil.getErrorMsg());
            }
            libAxis = new LibAxis(PlaybackController.getLibOptions(context));
        }
        return libAxis;
    }

    public synchronized static MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            if(libAxis == null){
                // This may throw IllegalStateException, which propagates, and then no player is
                // created.
                getLibAxis();
            }

            mediaPlayer = new MediaPlayer(libAxis);


        }
        return mediaPlayer;
    }


    public synchronized static void restart(Context context) throws IllegalStateException{
        if(libAxis != null){
            // The player is released before the library it was built from. Restart does nothing if
            // the library was never created.
            if(mediaPlayer != null){
                mediaPlayer.release();
                mediaPlayer = null;
            }
            libAxis.release();
            libAxis = new LibAxis(PlaybackController.getLibOptions(context));
        }
    }


}
