package kr.co.tellalio.libaxis;

import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Stand-in (see IAxisVout): keeps the attached view and the callbacks, tells them when the views
 * are attached or detached, and passes on the video size the player reads from its media.
 */
class AxisVout implements IAxisVout {
    private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
    private SurfaceView videoView = null;
    private boolean attached = false;

    @Override
    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public boolean areViewsAttached() {
        return attached;
    }

    @Override
    public void attachViews() {
        if (videoView == null || attached) {
            return;
        }
        attached = true;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void setVideoView(SurfaceView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public void setWindowSize(int width, int height) {
    }

    void newLayout(int width, int height) {
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onNewLayout(this, width, height, width, height, 1, 1);
        }
    }
}
