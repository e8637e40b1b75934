/*
 * Checks that queueLimit climbs by one for each dropping call up to maxQueueSize, and sinks back
 * to minQueueSize over many calls below minQueueSize, none of which drop.
 */
package com.norvanix.media.rtp;

import static org.junit.Assert.*;

import org.junit.Test;

public class DropSupportTest {

	@Test
	public void limitRisesWhileDroppingAndFallsWhileNot() {
		DropSupport monitor = new DropSupport();
		int limit = monitor.queueLimit;
		assertTrue(monitor.shouldDrop(limit));
		assertEquals(limit + 1, monitor.queueLimit);
		for (int i = 0; i < 100; i++) {
			assertTrue(monitor.shouldDrop(DropSupport.maxQueueSize));
		}
		assertEquals(DropSupport.maxQueueSize, monitor.queueLimit);
		for (int i = 0; i < 30000; i++) {
			assertFalse(monitor.shouldDrop(DropSupport.minQueueSize - 1));
		}
		assertEquals(DropSupport.minQueueSize, monitor.queueLimit);
	}
}
