/*
 * Measures how long LockSupport.parkNanos really takes when asked for 20 ms, and derives a park
 * length corrected for that overshoot. run starts 100 TimingEntry threads, each timing 1000 parks,
 * then polls once a second until all of them have added their corrected value to a shared sum, and
 * stores the mean in timing. Until run finishes, getTiming returns DEFAULT_VALUE.
 */
package com.norvanix.sdk.media;

import java.util.concurrent.locks.LockSupport;

public class Timing extends Thread {

	public static final long DEFAULT_VALUE = 160000 * 100;
	private Long timing = DEFAULT_VALUE;
	
	public Long getTiming() {
		return timing;
	}
	
	private final long DELTA = 200000 * 100;
	
	private final int THREADS = 100;
	private volatile int threadsComplete = 0;
	private long meanDeltaSumm = 0;
	
	public static void main(String[] args) {
		
		// Calls run directly, so the calibration blocks the calling thread instead of starting a
		// new one.
		new Timing().run();
	}
	
	
	@Override
	public void run() {

		for (int i = 0; i < THREADS; i++) {
			TimingEntry te = new TimingEntry();
			te.setName("TimingEntry-" + i);
			te.start();
		}
		
		int c = 0;
		while(threadsComplete < THREADS) {
			try {
				System.out.println("Timing initialization. It may take about 30 seconds. Please wait... " + c);
				sleep(1000);
				c++;
			} catch (InterruptedException e) { }
		}
		
        timing = meanDeltaSumm / THREADS;
        
		System.out.println("Timing has been initialized: " + timing);
        
		float f = (float) (DELTA - timing) / 1000000;
		System.out.println("Timer precision(float) = " + f + " ms");
        
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { }
		
	}

	
    class TimingEntry extends Thread {

        private long summ = 0;
        private final int COUNT = 1000;


        public void run() {

            for (int c = 0; c < COUNT; c++) {
            	long timeBegin = System.nanoTime();
            	LockSupport.parkNanos(DELTA);
                long timeEnd = System.nanoTime();
                summ += (timeEnd - timeBegin);
            }

            // Reflects the average overshoot below DELTA: a mean park of 20,500,000 ns gives
            // 20,000,000 - 500,000 = 19,500,000.
            long meanDelta = DELTA - (summ / COUNT - DELTA);
            // all entries update the shared totals concurrently
            synchronized (Timing.this) {
                meanDeltaSumm += meanDelta;

                threadsComplete++;
            }

        }
        
    }
    
    
}
