package com.norrelio.util;

/*
 * Will execute callback.onTick() each tick in milliseconds
 */
public class Countdown implements Runnable {
	private static final int AWAKE_IN_MS = 200;

	private int mTimeoutInMilliseconds = 0;
	private int mTickInMilliseconds = 0;
	private CountdownCallback mCallback = null; // Notified on ticks, completion and interruption

	public interface CountdownCallback {
		public void onCompleted();
		public void onInterrupted();
		public void onTick(int elapsedInMilliseconds);
	}

	/**
	 * timeout and tick are in milliseconds. Callbacks run on whichever thread calls run().
	 */
	public Countdown(int timeout, int tick, CountdownCallback callback) {
		mTimeoutInMilliseconds = timeout;
		mTickInMilliseconds = tick;
		mCallback = callback;
	}

	@Override
	public void run() {
		int awakeCount = 0;
		// Allow five extra wake-ups beyond the timeout before completing
		final int maxAwakeCount = (mTimeoutInMilliseconds / AWAKE_IN_MS) + 5;
		int nextTick = 0;
		// The post-increment makes the loop run maxAwakeCount + 1 times. With timeout 1000,
		// maxAwakeCount is 10 and onCompleted comes after about 11 sleeps, 2.2 s.
		while ((awakeCount++ <= maxAwakeCount) && !Thread.currentThread().isInterrupted()) {
			// Check if we have something interesting to do
			if ((awakeCount <= mTimeoutInMilliseconds / AWAKE_IN_MS) // no ticks past the timeout
					&& (mTickInMilliseconds > 0) && (mCallback != null)) {
				nextTick += AWAKE_IN_MS;
				// At least the tick, so a 1000 ms tick fires every fifth wake-up, at 1000 and 2000
				// ms, and a 500 ms tick every third, at 600 and 1200 ms.
				if (nextTick >= mTickInMilliseconds) {
					nextTick = 0;
					mCallback.onTick(awakeCount * AWAKE_IN_MS);
				}
			}
			try {
				Thread.sleep(AWAKE_IN_MS);
			} catch (final InterruptedException ie) {
				// Interrupted = the one to call onInterrupted
				break;
			}
		}
		if (mCallback != null) {
			if (awakeCount <= maxAwakeCount) { // stopped before the time was up, fire onInterrupted
				mCallback.onInterrupted();
			} else { // time is up, fire onCompleted
				mCallback.onCompleted();
			}
		}
	}
}
