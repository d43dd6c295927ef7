/*
 * Runs a firmware job as a series of State objects chosen by the bits of activeMask. startCommand
 * stores the image, sets bit 0x02 and dispatches, so PollState prepares and begins first. When a
 * state ends, dispatchState clears its bit and begins the next state by bit order, or clears the
 * job. States report through sendResult, sendStatus and sendCounter messages to the owner and
 * share one progress counter. A callback a state sets is posted 500 ms after cancelPoll. While it
 * is set, onActivate and deactivate keep the job state instead of resetting it.
 */
package com.pelvador.bluetooth.le.profile.jpod.firmware;

import android.text.TextUtils;

import app.util.ProgressTracker;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodServiceManager;

public class TransferController extends JPodBleProfile {

	/**
	 * Image being transferred; cleared by clearState and by onActivate.
	 */
	FirmwareImage pendingCommand;

	private int retryCount;
	/**
	 * Kind last announced by syncMode; -1 after activation forces the next announcement.
	 */
	private int lastSub;
	/**
	 * One bit per state, 1 << kind; dispatchState picks the lowest set bit.
	 */
	private int activeMask;
	int pendingMode;
	/**
	 * 0 after activation, 1 after a payload ack, 2 while a state runs with bits left, 3 when none
	 * are left; startCommand waits while it is below 1.
	 */
	private int phase;
	private boolean waiting;
	private boolean callbackRepeat;
	private State currentState;
	private byte[] scratch = new byte[16];
	/**
	 * Indexed by kind; the constructor fills slots 1 and 2.
	 */
	private State[] states = new State[4];
	private Runnable pendingCallback;
	private ProgressTracker counter;
	private final ProgressTracker defaultCounter = new ProgressTracker();


	public TransferController(JPodServiceManager mgr) {
		super(3, mgr);
		states[1] = new PollState(this);
		states[2] = new WriteState(this);
	}

	/**
	 * Returns 0 on every path. Example: with mask 2 and PollState finishing, the mask becomes 0,
	 * phase 3, and clearState runs.
	 */
	private int dispatchState(boolean removeCurrent) {
		State next;

		if (removeCurrent && currentState != null) {

			int bit = 1 << currentState.kind;
			activeMask &= ~bit;
			currentState.reset();
			currentState = null;
		}

		phase = (activeMask == 0) ? 3 : 2;

		if ((activeMask & 0x01) != 0) {
			next = states[0];
		} else if ((activeMask & 0x02) != 0) {
			next = states[1];
		} else if ((activeMask & 0x04) != 0) {
			next = states[2];
		} else if ((activeMask & 0x08) != 0) {
			next = states[3];
		} else {
			clearState();
			return 0;
		}

		currentState = next;
		currentState.prepare();
		currentState.begin();
		return 0;
	}

	private void setCounter(ProgressTracker tracker) {
		// A null tracker falls back to the shared default, and the position restarts at 0 in
		// either case.
		if (tracker == null) {
			tracker = defaultCounter;
		}

		counter = tracker;
		counter.setPosition(0);
	}

	@Override
	protected void onActivate() {
		super.onActivate();

		// A pending state callback means a transfer is still in progress, so its fields are kept.
		if (pendingCallback != null) {
			return;
		}

		phase = 0;
		currentState = null;
		pendingCommand = null;
		waiting = false;
		lastSub = -1;
		pendingCallback = null;
		callbackRepeat = false;
	}

	@Override
	protected void onPayloadAck(int subseq, int status) {
		super.onPayloadAck(subseq, status);
		phase = 1;
	}

	@Override
	protected void onSeqAck(int subseq, int status) {
		if (currentState != null) {
			currentState.onIntEvent(subseq, status);
		}
	}

	@Override
	protected void onEvent(int subseq, int status) {
		if (currentState != null) {
			currentState.onEvent(subseq, status);
		}
	}

	@Override
	protected void onRecordPayload(int status, byte[] data, int code) {
		if (currentState != null) {
			currentState.onData(status, data, code);
		}
	}

	@Override
	protected void onCounter(int subseq, long value, int status) {
		if (currentState != null) {
			currentState.onLongEvent(subseq, value, status);
		}
	}

	@Override
	protected void cancelPoll() {
		super.cancelPoll();

		// A pending callback runs 500 ms after polling stops; the level is reset first only if
		// that callback repeats.
		if (pendingCallback != null) {
			if (callbackRepeat) {
				setLevel(sendMode);
			}
			getHandler().postDelayed(pendingCallback, 500);
		} else {
			setLevel(sendMode);
		}
	}

	boolean requestMode(boolean extended, boolean longSession, boolean partial,
						boolean alt) {
		BleDevice dev = getDevice();

		// On PROFILE_UUID devices, an empty firmware version or one ending in "M" turns
		// longSession off.
		if (BleUuids.PROFILE_UUID.equals(dev.uuid)) {
			String version = "";
			BleDeviceInfo info = dev.getDeviceInfo();

			if (info != null) {
				version = info.getFirmwareVersion();
			}

			if (TextUtils.isEmpty(version) || version.endsWith("M")) {
				longSession = false;
			}
		}

		if (partial && alt) {
			owner.getOwner().addFlags(4);
		}

		return owner.sendMask(extended, longSession,
				partial, false);
	}

	int getWriteCode() {
		return recordCursor.dataAddress;
	}

	int getReadCode() {
		return recordCursor.requestAddress;
	}

	JPodProfile getProfileConfig() {
		return (JPodProfile) owner.getOwner();
	}


	void sendPayload(int type, byte[] data) {
		owner.sendMessage(142, type, 0, data);
	}

	void clearState() {
		currentState = null;
		pendingCommand = null;
		owner.sendMessage(143, 0, 0, null);
	}

	void sendResult(int type, int code) {
		owner.sendMessage(141, type, code, null);
	}

	void sendStatus(int status) {
		owner.sendMessage(140, status, 0, null);
	}

	void sendCounter() {
		owner.sendMessage(130, profileId, 0, counter);
	}

	public boolean isActive() {
		return currentState != null;
	}

	@Override
	public void deactivate() {
		// With a state callback pending, the base activation runs again instead of deactivating.
		if (pendingCallback != null) {
			super.onActivate();
			return;
		}

		// In phase 2 with state 0, any running state except kind 3 is aborted with 200.
		if (phase == 2 && getState() == 0) {
			if (currentState != null && currentState.kind != 3) {
				currentState.abort(200);
			}
		}

		super.deactivate();
	}

	void setCallback(Runnable callback, boolean repeat) {
		pendingCallback = callback;
		callbackRepeat = repeat;
	}

	public int startCommand(final FirmwareImage image,
							ProgressTracker tracker) {
		// Up to 20 retries are made every 2 s until the profile is ready. After that the command
		// goes ahead anyway; either way the counter resets for the next command.
		if (!isFinished() || phase < 1) {
			if (retryCount++ < 20) {
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startCommand(image, tracker);
					}
				}, 2000);
				waiting = true;
				return 0;
			}
		}
		retryCount = 0;

		BleDevice dev = getDevice();
		image.applyProfile(dev.uuid, getProfileConfig().isUpdateAllowed(),
				dev.isSpecialState());

		// A busy controller returns 132, and also reports it as status if the call had been
		// waiting.
		if (isActive()) {
			if (waiting) {
				sendStatus(132);
			}
			return 132;
		}

		pendingCommand = image;
		// Bit 0x02 selects PollState first.
		activeMask = 2;
		pendingMode = 2;
		waiting = false;
		setCounter(tracker);
		sendStatus(0);
		return dispatchState(false);
	}

	/**
	 * kind is both the state's index in states and its bit position in activeMask.
	 */
	abstract static class State {

		final int kind;
		final TransferController controller;
		int blockCount;
		int blockLength;

		State(int type, TransferController ctl) {
			kind = type;
			controller = ctl;
		}

		void prepare() {
			reset();
		}

		abstract void begin();

		public void onEvent(int subseq, int status) {
		}

		public abstract void onData(int status, byte[] data, int code);

		public void onLongEvent(int subseq, long value, int status) {
		}

		public void onIntEvent(int subseq, int status) {
		}

		void sendBytes(int type, byte[] data) {
			// Counts the bytes as progress before they are sent.
			addProgress(data.length);
			controller.sendPayload(type, data);
		}

		void syncMode() {
			if (controller.lastSub != kind) {
				controller.sendResult(kind, 0);
				controller.lastSub = kind;
			}
		}

		void addProgress(int count) {
			controller.counter.advance(count);
			controller.sendCounter();
		}

		void startCounter(int total, int pos) {
			final ProgressTracker ctr = controller.counter;
			ctr.setRange(0, total);
			ctr.setPosition(pos);
			controller.sendCounter();
		}

		void abort(int status) {
			int code = status;

			// In phase 2 a non-zero status becomes 200 when the controller state is 0 or the
			// status is 132; for example 203 sent with state 0 is reported as 200.
			if (status != 0 && controller.phase == 2 && (controller
					.getState() == 0 || status == 132)) {
				code = 200;
			}

			controller.sendResult(kind, code);
			controller.clearState();
			controller.setLevel(0);
			reset();
		}

		/**
		 * After 300 ms the state's bit is cleared and the next state, if any, begins.
		 */
		void scheduleRestart() {
			controller.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					controller.dispatchState(true);
				}
			}, 300);
		}

		void reset() {
			blockCount = 0;
			blockLength = 0;
		}
	}
}
