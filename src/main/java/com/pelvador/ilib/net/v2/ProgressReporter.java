/*
 * Tracks how much of one request's body has been written and passes copies of that progress to the
 * request's ProgressListener. It posts them on the given Handler when there is one and otherwise
 * calls the listener on the writing thread. addProgress widens the total, and update advances the
 * position and decides when to report.
 */
package com.pelvador.ilib.net.v2;

import android.os.Handler;

import app.util.ProgressTracker;

class ProgressReporter
{
	private long lastReported;
	private final ApiRequest request;
	private final Handler handler;
	private ProgressTracker progress;
	private final long startTime;

	public ProgressReporter(ApiRequest request, Handler handler) {
		this(request, handler, 0L);
	}

	public ProgressReporter(ApiRequest request, Handler handler, long max) {
		this.request = request;
		this.handler = handler;
		this.progress = new ProgressTracker(0L, max);
		this.startTime = NetSdk.getCounter();
	}

	public void addProgress(long amount) {
		long  max = this.progress.getMax() + amount;
		this.progress.setRange(0L, max);
	}

	void report() {
		long position = this.progress.getPosition();
		long max = this.progress.getMax();
		ApiRequest.ResponseCallback callback = this.request.getCallback();
		if(max > 0L && position > this.lastReported && callback instanceof ApiRequest.ProgressListener) {
			// Listeners get a copy, so a posted runnable sees the value at report time rather than
			// later advances.
			final ProgressTracker snapshot = new ProgressTracker(this.progress);
			final ApiRequest.ProgressListener listener = (ApiRequest.ProgressListener)callback;
			Handler target = this.handler;
			if(target == null)
				listener.onProgress(snapshot);
			else
				target.post(new Runnable() {
					@Override
					public void run() {
						listener.onProgress(snapshot);
					}
				});
			this.lastReported = position;
		}

	}

	public void update(int amount) {
		this.progress.advance(amount);
		long position = this.progress.getPosition();
		// Reports once the position has moved at least startTime past the last report, or has
		// reached the maximum.
		if(position >= this.lastReported + this.startTime || position >= this.progress.getMax())
			this.report();

	}
}
