/*
 * A list of ApiRequests executed together over one connection, carrying what they share: a
 * timeout, the Handler that callbacks are posted to, batch listeners and a cancel flag. List
 * operations go straight to an ArrayList copied from the constructor's collection, so later
 * changes to that collection don't reach the batch. Each batch gets a sequential string id ("1",
 * "2", ...) from a counter shared by all batches.
 */
package com.pelvador.ilib.net.v2;

import android.os.Handler;

import app.util.ProgressTracker;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestBatch extends AbstractList<ApiRequest>
{
	private static AtomicInteger idCounter = new AtomicInteger();
	private List<RequestBatch.BatchCompleteListener> callbacks;
	/**
	 * Set by RequestTask.cancelTask; checked before the body is written and before callbacks are
	 * dispatched.
	 */
	private boolean cancelled;
	/**
	 * Null means callbacks run on the thread that executes the batch; RequestTask sets one before
	 * running.
	 */
	private Handler handler;
	private final String id;
	private List<ApiRequest> requests;
	private int timeoutMs;

	public static interface BatchProgressListener extends RequestBatch.BatchCompleteListener
	{
		public void onBatchProgress(RequestBatch batch, ProgressTracker progress);
	}


	public static interface BatchCompleteListener
	{
		public void onBatchComplete(RequestBatch batch);
	}



	public RequestBatch(Collection<ApiRequest> requests) {
		this.id = Integer.valueOf(idCounter.incrementAndGet()).toString();
		this.requests = new ArrayList();
		this.timeoutMs = 0;
		this.callbacks = new ArrayList();

		this.cancelled = false;
		this.requests = new ArrayList(requests);
	}

	@Override
	public final void add(int index, ApiRequest request) {
		this.requests.add(index, request);
	}

	@Override
	public final boolean add(ApiRequest request) {
		return this.requests.add(request);
	}

	/**
	 * Runs on the calling thread and returns once the replies are read.
	 */
	public final List<ApiResponse> execute() {
		return this.executeInternal();
	}

	@Override
	public final ApiRequest get(int index) {
		return this.requests.get(index);
	}

	public int getTimeout() {
		return this.timeoutMs;
	}

	@Override
	public final ApiRequest remove(int index) {
		return this.requests.remove(index);
	}

	@Override
	public final ApiRequest set(int index, ApiRequest request) {
		return this.requests.set(index, request);
	}

	@Override
	public final int size() {
		return this.requests.size();
	}

	@Override
	public final void clear() {
		this.requests.clear();
	}

	List<ApiResponse> executeInternal() {
		return ApiRequest.executeBatch(this);
	}

	final Handler getHandler() {
		return this.handler;
	}

	final List<RequestBatch.BatchCompleteListener> getCallbacks() {
		return this.callbacks;
	}

	final List<ApiRequest> getRequests() {
		return this.requests;
	}

	boolean isCancelled() {
		return this.cancelled;
	}

	final void setHandler(Handler handler) {
		this.handler = handler;
	}

	void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setTimeout(int timeoutMs) {
		// 0 is allowed, and HttpURLConnection treats 0 as no timeout.
		if(timeoutMs < 0)
			throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
		this.timeoutMs = timeoutMs;
	}
}
