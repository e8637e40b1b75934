package com.norvanix.sdk.media;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingTest {

	/** The calibration measures the mean overshoot of 20 ms parks and keeps 20 ms less it. */
	@Test
	public void calibrationMeasuresParkOvershoot() {
		Timing timing = new Timing();
		timing.run();
		long value = timing.getTiming();
		assertTrue("timing " + value, value != Timing.DEFAULT_VALUE && value > 15000000 && value <= 20000000);
	}
}
