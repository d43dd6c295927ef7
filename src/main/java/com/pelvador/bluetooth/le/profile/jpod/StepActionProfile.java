package com.pelvador.bluetooth.le.profile.jpod;

import android.os.Handler;
import com.pelvador.bluetooth.le.BleSupport;

/**
 * Step and Activity polling profile.
 */
public class StepActionProfile extends JPodBleProfile
{
	// current state of step/action logging
	private int state;

	// polling mode
	private int mode = 1;

	// last snapshot sent to the owner
	private AccelSample snapshot;

	// number of retries while waiting for a previous stop to finish
	private int retryCount;

	public StepActionProfile(JPodServiceManager owner)
	{
		super(2, owner);
	}

	private void sendSnapshot(int errorCode)
	{
		schedulePoll(false);
		// A nonzero code only reschedules polling; no snapshot is sent.
		if (errorCode == 0) {
			AccelSample tmpSample = owner.clock.lastSample;
			if (!tmpSample.isValid())
				return;
			// The sample is copied so later sensor updates do not change what the owner already
			// received.
			snapshot = new AccelSample(tmpSample);
			owner.sendMessage(121, 0, 0, snapshot);
		}
	}

	private final Runnable pollTask = new Runnable()
	{
		public void run()
		{
			// The task reposts itself immediately while polling is active and the ready check
			// fails, and stops otherwise.
			if (state == 3 && !isReady2()) {
				getHandler().post(this);
			}
		}
	};

	private boolean isReady2()
	{
		if (BleSupport.isForced()) {
			// With forced BLE, sequence 16777215 triggers a resend; otherwise 16777212 does.
			if (currentPacket != null && currentPacket.sequence == 16777215) {
				return resendPacket();
			}
			return sendFinish();
		}
		if (currentPacket != null && currentPacket.sequence == 16777212) {
			return resendPacket();
		}
		return sendPing();
	}

	private void schedulePoll(boolean immediate)
	{
		Handler handler = getHandler();
		handler.removeCallbacks(pollTask);
		int delay = getPollDelay(mode);
		// Mode 0 (delay 0) and unknown modes (-1) post at once instead of with a delay.
		if (!immediate && delay > 0) {
			handler.postDelayed(pollTask, delay);
		}
		else {
			handler.post(pollTask);
		}
	}

	@Override
	protected void onPayloadAck(int command, int errorCode)
	{
		super.onPayloadAck(command, errorCode);
		if (command == 1) {
			// Command 1 is the start request; acceptance without an available sensor is turned
			// into error 5.
			if (!BleSupport.isForced() && errorCode == 0 && !owner.clock.hasFlag()) {
				// don't trust the profile's confirmation and require a real sensor
				errorCode = 5;
			}
			owner.sendMessage(120, errorCode, 0, null);
			if (errorCode == 0) {
				state = 3;
				schedulePoll(true);
			}
			else {
				state = 0;
			}
		}
	}

	@Override
	protected void cancelPoll()
	{
		super.cancelPoll();
		state = 1;
		startPolling(mode);
	}

	/**
	 * Returns the poll delay in milliseconds for a polling mode, or -1 for an unknown mode.
	 */
	public int getPollDelay(int mode)
	{
		switch (mode) {
		case 0:
			return 0;
		case 1:
			return 20;
		case 2:
			return 100;
		default:
			return -1;
		}
	}

	/**
	 * Starts step and activity polling in the given mode. While a previous stop may still be
	 * in progress, the start is retried later. Failures are reported via {@link #onPayloadAck(int, int)}.
	 */
	public int startPolling(final int mode)
	{
		if (state == 3) {
			return 0;
		}
		// State 1 starts immediately; other states retry every 2 s up to 4 times, then start
		// anyway after resetting the counter.
		if (state == 1) {
			// directly start the step polling
		}
		else if (retryCount < 4) {
			++retryCount;
			// wait a moment, stop polling may still be in process
			getHandler().postDelayed(new Runnable() {
				public void run()
				{
					startPolling(mode);
				}
			}, 2000);
			return 0;
		}
		else {
			retryCount = 0;
		}
		if (!setLevel(1)) {
			onPayloadAck(1, 101);
			return 101;
		}
		// Out-of-range modes fall back to mode 1.
		this.mode = (mode < 0 || mode >= 3)? 1: mode;
		state = 3;
		return 0;
	}

	/**
	 * Call this to stop the Step and Activity logging. The owner is notified if polling was active.
	 */
	public void stopPolling()
	{
		getHandler().removeCallbacks(pollTask);
		setLevel(0);
		// The stop message is sent only if polling was active, before the state is cleared.
		if (state == 3) {
			owner.sendMessage(122, 0, 0, null);
		}
		state = 0;
	}

	@Override
	public void deactivate()
	{
		stopPolling();
		super.deactivate();
	}

	@Override
	protected void onActivate()
	{
		super.onActivate();
		mode = 1;
		snapshot = null;
		retryCount = 0;
	}

	@Override
	protected void handleWriteResult(byte[] payload, int len)
	{
		super.handleWriteResult(payload, len);
		sendSnapshot(len);
	}

	@Override
	protected void handleRecordInfo(byte[] payload, int len)
	{
		super.handleRecordInfo(payload, len);
		if (!isFinished()) {
			return;
		}
		sendSnapshot(len);
	}
}
