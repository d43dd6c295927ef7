/*
 * Callback with one no-argument method, onResult, run when its caller signals completion.
 */
package com.pelvador.ilib.googlefit;

public interface Callback {
	public void onResult();
}
