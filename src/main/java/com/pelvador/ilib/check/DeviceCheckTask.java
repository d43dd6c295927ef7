package com.pelvador.ilib.check;

import android.content.Context;

import com.pelvador.ilib.ErrorCodeException;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.download.ApiClient;
import com.pelvador.ilib.download.NetService;

/**
 * Asks the device API to check a watch (its address, model, versions and authorization code)
 * and reports the answer once to the listener, on the main thread.
 */
public class DeviceCheckTask {

	public interface Listener {
		/**
		 * @param code   the request's result code (0 when the server answered)
		 * @param result the answer, or null when there is none
		 */
		void onFinished(int code, DeviceCheckResult.Item result);
	}

	private final Context context;
	private final Listener listener;
	private NetService task;
	private boolean cancelled;

	public DeviceCheckTask(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Sends the check for a watch, the authorization code as its seed.
	 *
	 * @throws ErrorCodeException when the watch's details are incomplete or the task already ran
	 */
	public void start(WatchSettings.DeviceVersionInfo dv, long authCode) throws ErrorCodeException {
		task = new NetService(context, new NetService.Listener() {
			@Override
			public void onLoaded(int resultCode, ApiClient.CheckResult checkRes) {
				if (cancelled) {
					return;
				}
				DeviceCheckResult.Item item = (resultCode == 0 && checkRes != null) ? new DeviceCheckResult.Item(checkRes.code) : null;
				listener.onFinished(resultCode, item);
			}
		});
		task.sendRecordAsync(dv, authCode);
	}

	public void cancel(boolean mayInterrupt) {
		cancelled = true;
		if (task != null) {
			task.cancel(mayInterrupt);
		}
	}
}
