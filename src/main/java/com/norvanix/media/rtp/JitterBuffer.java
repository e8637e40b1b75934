/*
 * Decouples packet arrival from delivery with its own thread. enqueue, called by the receiving
 * side, asks DropSupport whether to keep each packet and then wakes the loop. run hands one queued
 * packet per 20 ms slot to the sink. Both sides synchronize on the queue for access and on lock
 * for wake-ups; the thread must be started before anything is delivered, and stopBuffer ends the
 * loop.
 */
package com.norvanix.media.rtp;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpPacket;

import java.util.LinkedList;
import java.util.concurrent.locks.LockSupport;

public class JitterBuffer extends Thread{
	
	protected static final long zeroTime = 0;
	protected static final long nanosPerMilli = 1000000;
	
    protected JitterBufferListener sink;

    protected long packetIntervalMs = 20;
    protected volatile boolean stopped = false;
    protected LinkedList<RtpPacket> queue;
    
    protected boolean isAudio;
    
    /**
     * Milliseconds subtracted from every wait so packets reach the sink early; zero if the
     * property is absent or invalid.
     */
    protected long timingShift;
    
    protected DropSupport monitor;
    
    protected Object lock = new Object();
    
	public JitterBuffer(JitterBufferListener sink) {
		this.sink = sink;
		this.setPriority(MAX_PRIORITY);
		isAudio = sink instanceof RtpAudioStreamer;
		
		try {
			timingShift = Long.parseLong(Config.getInstance().getProperty("timing_shift"));
			Logger.logger.info("Jitter Buffer timing_shift: "+timingShift);
		} catch (Exception e) {
			timingShift = zeroTime;
		}
		monitor = new DropSupport();
		queue = new LinkedList<RtpPacket>();
	}

	public void enqueue(RtpPacket rtpPacket) {
		synchronized(queue) {
			// The size is taken before adding, so with a limit of 30 a packet arriving when 30 are
			// pending is dropped.
			if (!monitor.shouldDrop(queue.size())) {
				queue.add(rtpPacket);
			}
		}
		
	
		synchronized(lock){
			lock.notifyAll();
		}
	}

	public void stopBuffer() {
		stopped = true;
		
		Logger.logger.info("Stop "+this.getName());
		Logger.logger.info(this.getName() + "\n"+monitor.getStats());
		
		// Wakes the loop from wait or parkNanos so it rechecks stopped.
		interrupt();
	}

	@Override
	public void run() {

		Logger.logger.info("Running "+this.getName());
		
		long startTime = System.nanoTime();
		
		while(!stopped){
			
			// Slots advance from the previous deadline, so time spent in the sink shortens the
			// next sleep instead of accumulating drift.
			startTime += packetIntervalMs * nanosPerMilli;
			
			// Fetch packet from the buffer
			RtpPacket rtpPacket = null;
			synchronized (queue) {
				rtpPacket = queue.poll();
			}

			if (rtpPacket == null) {
				// After an empty queue the clock restarts, so an idle gap is not made up with a
				// burst of packets.
				startTime = System.nanoTime();
				synchronized(lock){
					try {
						// a packet enqueued since the poll has notified already
						if (queue.isEmpty()) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
				continue;
			}
		
			sink.onJitterBufferPool(rtpPacket);

			//CALCULATE TIME DELAY AND SLEEP IT
			long timeDelay = startTime - System.nanoTime() -  timingShift * nanosPerMilli;

			// Example: 15 ms left in the slot and a shift of 3 parks for 12 ms; a zero or negative
			// result skips the sleep.
			if (timeDelay > zeroTime) {
				LockSupport.parkNanos(timeDelay); //sleep the time we have to sleep
			}
		}		
	}
	
}
