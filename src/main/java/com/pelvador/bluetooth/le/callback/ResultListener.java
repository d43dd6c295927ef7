/*
 * One callback reporting an event code with a ProgressTracker.
 */
package com.pelvador.bluetooth.le.callback;

import app.util.ProgressTracker;

public interface ResultListener {
	void onResult(int event, ProgressTracker data);
}
