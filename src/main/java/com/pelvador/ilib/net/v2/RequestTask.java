/*
 * Runs a RequestBatch on an AsyncTask worker thread. onPreExecute, on the starting thread, gives
 * the batch a Handler there if it has none, so callbacks come back to that thread. With a
 * preopened connection only the replies are parsed; otherwise the whole batch is executed. Any
 * exception is kept in error and the result is null.
 */
package com.pelvador.ilib.net.v2;

import android.os.AsyncTask;
import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public class RequestTask extends AsyncTask<Void, Void, List<ApiResponse>>
{
	private static final String TAG = RequestTask.class.getSimpleName();
	private Exception error;
	private final HttpURLConnection connection;
	private final RequestBatch request;

	public RequestTask(RequestBatch request) {
		this((HttpURLConnection)null, request);
	}

	public RequestTask(HttpURLConnection connection, RequestBatch request) {
		this.request = request;
		this.connection = connection;
	}

	/**
	 * Marks the batch cancelled before cancelling the task, so callbacks whose task has not
	 * started yet are dropped even while the request is in flight.
	 */
	public boolean cancelTask(boolean mayInterruptIfRunning) {
		if (this.request != null) {
			this.request.setCancelled(true);
		}

		return this.cancel(mayInterruptIfRunning);
	}

	@Override
	protected List<ApiResponse> doInBackground(Void ... params) {
		List<ApiResponse> responses;
		try {
			if (this.connection == null) {
				responses = this.request.execute();
			} else {
				responses = ApiRequest.parseResponses(this.connection, this.request);
			}
		} catch (Exception e) {
			this.error = e;
			responses = null;
		}

		return responses;
	}

	RequestTask start() {
		this.execute(new Void[0]);
		return this;
	}

	@Override
	protected void onCancelled(List<ApiResponse> responses) {
	}

	@Override
	protected void onPostExecute(List<ApiResponse> responses) {
		super.onPostExecute(responses);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(this.request.getHandler() == null) {
			this.request.setHandler(new Handler());
		}

	}

	@Override
	public String toString() {
		return "{connection=" + this.connection + ", request=" + Arrays.toString(this.request.toArray()) + "}";
	}
}
