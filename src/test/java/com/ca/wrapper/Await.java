package com.ca.wrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits, for up to 10 seconds, for work on the connection's threads and the main looper. */
public final class Await {

	private Await() {
	}

	/** Runs the main looper until the condition holds or time runs out; returns the condition. */
	public static boolean poll(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds. The main looper is idled each round so
		// that posted broadcasts and callbacks get delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more, so a last idle that made it true still counts.
		return condition.getAsBoolean();
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		assertTrue(poll(condition));
	}
}
