package com.pelvador.ilib.service;

import app.util.ProgressTracker;

/**
 * Receives asynchronous results and progress for request ids.
 */
public interface ResultListener {
	/**
	 * Async result
	 *
	 * @param requestId the action that results
	 * @param result    the result of the action
	 */
	void onResult(int requestId, Object result);

	/**
	 * Updates the progress of the current async action.
	 *
	 * @param tracker the progress object been tracked
	 */
	void onProgress(ProgressTracker tracker);
}
