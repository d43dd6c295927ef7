/*
 * Listener told a gesture ID when counting for that gesture starts and when it stops.
 */
package com.pelvador.ilib.googlefit;

public interface CountListener {

	public void onStart(int gesture_id);

	public void onStop(int gesture_id);
}
