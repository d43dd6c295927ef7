/*
 * Callback that reports how far an operation has got, as a percentage.
 */
package com.pelvador.ilib.storage;

public interface ProgressListener {
	public void onProgress(int percentage);
}
