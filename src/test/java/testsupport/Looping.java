package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Background tasks hand their results to the main looper; this runs it until a condition holds. */
public final class Looping {
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds of wall time, not of the looper clock.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep lets background threads get on between passes.
			Thread.sleep(20);
		}
	}
}
