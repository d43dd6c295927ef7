/*
 * Listener handed the new boolean value whenever the flag it watches changes.
 */
package com.pelvador.ilib.googlefit;

public interface FlagListener {

	public void onChanged(boolean flag);

}
