package com.pelvador.ilib.check;

/**
 * What the device check ("check" action of the device API) answered for a watch.
 */
public class DeviceCheckResult {

	public static class Item {
		/** The code the server gave the check, sent to the watch as the SOS result. */
		public int resultCode;

		Item(int resultCode) {
			this.resultCode = resultCode;
		}
	}
}
