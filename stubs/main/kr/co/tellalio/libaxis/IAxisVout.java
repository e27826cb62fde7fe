package kr.co.tellalio.libaxis;

import android.view.SurfaceView;

/**
 * Stand-in for the native player library's video output (kr.co.tellalio.libaxis, which no
 * registry serves): the surface the player draws into and the callbacks that tell of it.
 */
public interface IAxisVout {

    interface Callback {
        void onNewLayout(IAxisVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IAxisVout vout);

        void onSurfacesDestroyed(IAxisVout vout);

        void onHardwareAccelerationError(IAxisVout vout);
    }

    void addCallback(Callback callback);

    boolean areViewsAttached();

    void attachViews();

    void setVideoView(SurfaceView videoView);

    void detachViews();

    void setWindowSize(int width, int height);
}
