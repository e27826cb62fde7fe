package kr.co.tellalio.libaxis;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for the native player library's MediaPlayer (kr.co.tellalio.libaxis, which no registry
 * serves). It decodes nothing: it keeps the media's state, length, time and rate, advances the
 * time on the main looper while playing, and sends the listener the event codes the library sends
 * (libVLC numbering), each one posted to the main looper in the order a player sends them.
 */
public class MediaPlayer {

    public static class Event {
        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    // event codes
    private static final int OPENING = 258;
    private static final int BUFFERING = 259;
    private static final int PLAYING = 260;
    private static final int PAUSED = 261;
    private static final int STOPPED = 262;
    private static final int END_REACHED = 265;
    private static final int ENCOUNTERED_ERROR = 266;
    private static final int TIME_CHANGED = 267;
    private static final int POSITION_CHANGED = 268;
    private static final int SEEKABLE_CHANGED = 269;

    // player states, as getPlayerState() reports them
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_ENDED = 6;
    private static final int STATE_ERROR = 7;

    private static final long TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AxisVout vout = new AxisVout();
    private EventListener listener = null;
    private Media media = null;
    private int state = STATE_IDLE;
    private long time = 0;
    private long length = 0;
    private float rate = 1.0f;
    private long lastTick = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            send(TIME_CHANGED, 0f);
            send(POSITION_CHANGED, 0f);
            if (length > 0 && time >= length) {
                state = STATE_ENDED;
                send(END_REACHED, 0f);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MediaPlayer(LibAxis libAxis) {
    }

    public IAxisVout getAxisVout() {
        return vout;
    }

    public long getLength() {
        return length;
    }

    public int getPlayerState() {
        return state;
    }

    public float getPosition() {
        return length > 0 ? (float) time / length : 0f;
    }

    public long getTime() {
        if (state == STATE_PLAYING) {
            advance();
        }
        return time;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        handler.removeCallbacks(tick);
        this.media = media;
        state = STATE_IDLE;
        time = 0;
        length = media != null ? media.getLength() : 0;
    }

    public void play() {
        if (media == null || state == STATE_PLAYING) {
            return;
        }
        boolean resume = state == STATE_PAUSED;
        if (!resume) {
            time = 0;
            send(OPENING, 0f);
            if (media.isMissing()) {
                state = STATE_ERROR;
                send(ENCOUNTERED_ERROR, 0f);
                return;
            }
            send(BUFFERING, 100f);
        }
        state = STATE_PLAYING;
        lastTick = SystemClock.uptimeMillis();
        handler.postDelayed(tick, TICK_MS);
        send(PLAYING, 0f);
        if (!resume) {
            send(SEEKABLE_CHANGED, 0f);
            final Media.VideoTrack video = media.getVideoTrack();
            if (video != null && video.height > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        vout.newLayout(video.width, video.height);
                    }
                });
            }
        }
    }

    public void pause() {
        if (state != STATE_PLAYING) {
            return;
        }
        advance();
        handler.removeCallbacks(tick);
        state = STATE_PAUSED;
        send(PAUSED, 0f);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (state == STATE_IDLE || state == STATE_STOPPED) {
            return;
        }
        state = STATE_STOPPED;
        time = 0;
        send(STOPPED, 0f);
    }

    public void setPosition(float position) {
        if (length > 0) {
            time = (long) (position * length);
            lastTick = SystemClock.uptimeMillis();
        }
    }

    public void setRate(float rate) {
        if (state == STATE_PLAYING) {
            advance();
        }
        this.rate = rate;
    }

    public void release() {
        handler.removeCallbacks(tick);
        listener = null;
        media = null;
        state = STATE_IDLE;
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        time += (long) ((now - lastTick) * rate);
        lastTick = now;
        if (length > 0 && time > length) {
            time = length;
        }
    }

    private void send(final int type, final float buffering) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type, buffering));
                }
            }
        });
    }
}
