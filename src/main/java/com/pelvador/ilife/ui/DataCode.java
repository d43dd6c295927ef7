package com.pelvador.ilife.ui;

/**
 * Kinds of the watch's measurement value (its high byte, value >> 8). The remote display's codes
 * are sent as 0x900 | item (RemoteDisplayService.toCode), and the watch reports the item shown
 * under the same kind.
 */
public final class DataCode {
	public static final int MEASUREMENT_REMOTE = 0x09;

	private DataCode() {
	}
}
