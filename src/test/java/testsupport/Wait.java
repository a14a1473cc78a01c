package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper (and lets background work run) until a value is there. */
public class Wait {

	public static <T> T until(Callable<T> value) throws Exception {
		// At most 100 rounds of 100 ms looper time plus 50 ms real sleep, about 5 s of real time.
		// Null means "not yet", so this can never wait for a null value.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T v = value.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
