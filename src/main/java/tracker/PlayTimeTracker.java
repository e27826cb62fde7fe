package tracker;

import android.os.SystemClock;

/**
 * Counts the time the player has played, in milliseconds of real time. start and stop open and
 * close a playing stretch; a rate or A-B repeat change closes the stretch at the old setting and
 * opens a new one. reset starts the next report interval and folds its play time into the total.
 */
public class PlayTimeTracker {

    private long totalPlayTime = 0;
    private long vodTime = 0;
    private long mvodTime = 0;
    private long lodTime = 0;
    private long loopTime = 0;
    private long loopMediaTime = 0;

    private float rate = 1.0f;
    private boolean abRepeat = false;
    /**
     * This is -1 while stopped; otherwise it holds the elapsedRealtime at which the open stretch
     * began.
     */
    private long stretchStart = -1;

    private static long now() {
        // elapsedRealtime keeps counting through deep sleep and is not affected by wall-clock
        // changes.
        return SystemClock.elapsedRealtime();
    }

    private void closeStretch() {
        if (stretchStart < 0)
            return;
        long t = now();
        long played = t - stretchStart;
        // Media time uses the rate in force during the stretch; 10,000 ms at rate 1.5 gives 15,000
        // ms.
        long media = (long) (played * rate);
        vodTime += played;
        mvodTime += media;
        if (rate != 1.0f)
            lodTime += played;
        if (abRepeat) {
            loopTime += played;
            loopMediaTime += media;
        }
        // The stretch restarts at now, so getters can close it repeatedly without counting any
        // time twice.
        stretchStart = t;
    }

    public void start() {
        // A second start while playing keeps the original stretch start.
        if (stretchStart < 0)
            stretchStart = now();
    }

    public void stop() {
        closeStretch();
        stretchStart = -1;
    }

    public void setRate(float rate) {
        // Time up to now is counted at the old rate before the new one applies.
        closeStretch();
        this.rate = rate;
    }

    public void setAbRepeat(boolean enabled) {
        closeStretch();
        abRepeat = enabled;
    }

    /** The play time of earlier sessions of this content. */
    public void setTotalPlayTime(long playTime) {
        totalPlayTime = playTime;
    }

    public void reset() {
        closeStretch();
        // Only real time is carried into the total; all interval counters restart at zero.
        totalPlayTime += vodTime;
        vodTime = mvodTime = lodTime = loopTime = loopMediaTime = 0;
    }

    /** Total play time: earlier sessions plus everything played since. */
    public long getPlayTime() {
        closeStretch();
        return totalPlayTime + vodTime;
    }

    /** Real time played in this interval. */
    public long getVodTime() {
        closeStretch();
        return vodTime;
    }

    /** Media time covered in this interval: real time times the rate. */
    public long getMvodTime() {
        closeStretch();
        return mvodTime;
    }

    /** Real time played in this interval at a rate other than 1.0. */
    public long getLodTime() {
        closeStretch();
        return lodTime;
    }

    /** Real time played in this interval with A-B repeat on (sent as the loopback play time). */
    public long getLoopTime() {
        closeStretch();
        return loopTime;
    }

    /** Media time covered in this interval with A-B repeat on. */
    public long getLoopMediaTime() {
        closeStretch();
        return loopMediaTime;
    }
}
