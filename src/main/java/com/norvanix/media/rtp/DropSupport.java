/*
 * Decides, one incoming packet at a time, whether to drop it because the pending queue has reached
 * an adaptive limit. After each decision it nudges that limit so the running percentage of dropped
 * packets stays between configured bounds. Limits and bounds are read once per class load. Each
 * instance keeps its own counters and sums, which getStats turns into a summary.
 */
package com.norvanix.media.rtp;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

public class DropSupport {
	private int receivedPackets;
	private int droppedPackets = 0;
	private float dropRate;
	private int queueLimitSum = 0;
	private int queueSizeSum = 0;

	/**
	 * Bounds are percentages, because dropRate is scaled by 100 before it is compared with them.
	 */
	public static float minDropRate;
	public static float maxDropRate;
	public static int minQueueSize = 2;
	public static int maxQueueSize = 20;

	static {
		// A missing or unparsable property falls back to the default; every branch assigns, so the
		// field initializers above never survive.
		try {
			minDropRate = Float.parseFloat(Config.getInstance().getProperty("min_drop_rate"));
		} catch (Exception e) {
			minDropRate = 0.5f;
		}
		
		try {
			maxDropRate = Float.parseFloat(Config.getInstance().getProperty("max_drop_rate"));
		} catch (Exception e) {
			maxDropRate = 1.0f;
		}
		
		try {
			minQueueSize = Integer.parseInt(Config.getInstance().getProperty("min_queue_size"));
		} catch (Exception e) {
			minQueueSize = 10;
		}

		try {
			maxQueueSize = Integer.parseInt(Config.getInstance().getProperty("max_queue_size"));
		} catch (Exception e) {
			maxQueueSize = 50;
		}

	}

	/**
	 * Starts halfway between the bounds; with the fallback values that is 10 + (50 - 10) / 2 = 30.
	 */
	protected int queueLimit = minQueueSize + (maxQueueSize - minQueueSize) / 2;

	public boolean shouldDrop(int queueSize) {
		boolean toDrop = false;
		receivedPackets++;
		if (queueSize >= queueLimit) {
			toDrop = true;
			droppedPackets++;
		}
		// Example: 3 drops out of 200 packets gives 1.5, above the fallback maximum of 1.0, so the
		// limit grows by one, up to maxQueueSize.
		dropRate = ((float) droppedPackets / (float) receivedPackets) * 100;
		if (dropRate > maxDropRate) {
			queueLimit++;
			queueLimit = Math.min(maxQueueSize, queueLimit);
		} else if (dropRate < minDropRate) {
			queueLimit--;
			queueLimit = Math.max(minQueueSize, queueLimit);
		}
		queueLimitSum += queueLimit;
		queueSizeSum += queueSize;
		Logger.logger.debug(" dropRate: " + dropRate + " queueLimit: "
				+ queueLimit + " queueSize:" + queueSize + " dropPackets: "
				+ droppedPackets + " receivedPackets: " + receivedPackets);
		return toDrop;
	}

	String getStats() {
		// The zero check also keeps the integer means below from dividing by zero.
		if (receivedPackets == 0)
			return "no packets";

		StringBuffer sb = new StringBuffer();
		sb.append("DropSupport stat\n");
		sb.append("--ReceivedPackets: " + receivedPackets + "\n");
		sb.append("--DropPackets: " + droppedPackets + "\n");
		sb.append("--DropRate: " + dropRate + "\n");
		sb.append("--QueueSize mean: " + queueSizeSum / receivedPackets + "\n");
		sb.append("--QueueLimit mean: " + queueLimitSum / receivedPackets + "\n");

		return sb.toString();
	}

}
