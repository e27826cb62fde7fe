/*
 * Moves Robolectric's SystemClock by hand and checks each count PlayTimeTracker keeps: wall time
 * played, media time scaled by rate, time at a changed rate, A-B loop time, and the running total
 * seeded by setTotalPlayTime.
 */
package tracker;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The play-time counts the player reports in its play events. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTrackerTest {

	/**
	 * Advances only the shadow clock the tracker reads; no real time passes.
	 */
	private static void play(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	@Test
	public void countsPlayTimeAcrossStartRateChangeAndStop() {
		PlayTimeTracker tracker = new PlayTimeTracker();
		tracker.setTotalPlayTime(60000);
		tracker.start();
		play(10000);
		tracker.setRate(2.0f);
		play(5000);
		tracker.stop();
		play(30000);                        // stopped: not counted

		assertEquals(15000, tracker.getVodTime());
		// Media time scales by rate: 10 s at 1x plus 5 s at 2x gives 20000 ms.
		assertEquals(10000 + 2 * 5000, tracker.getMvodTime());
		assertEquals(5000, tracker.getLodTime());
		assertEquals(60000 + 15000, tracker.getPlayTime());

		tracker.setAbRepeat(true);
		tracker.start();
		play(4000);
		assertEquals(4000, tracker.getLoopTime());
		// The rate is still 2.0 after the restart, so 4 s of loop time is 8 s of media.
		assertEquals(8000, tracker.getLoopMediaTime());

		tracker.reset();                    // the next report interval keeps only the total
		assertEquals(0, tracker.getVodTime());
		// The total keeps the 15 s and 4 s already played: 60000 + 19000.
		assertEquals(60000 + 19000, tracker.getPlayTime());
		play(1000);
		// Reset does not stop counting: one more second of play shows in the cleared count.
		assertEquals(1000, tracker.getVodTime());
	}
}
