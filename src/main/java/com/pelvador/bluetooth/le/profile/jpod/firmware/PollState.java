/*
 * Drives the firmware image transfer to the device for kind 1, one section at a time. Sections are
 * split into packet queues that a FirmwareTransfer sends one by one. begin() may ask the
 * controller for a mode change and arm resumeTask, which starts the first section through
 * prepareBlocks(null). The sender reports back through onError and onComplete, which count
 * progress and then start the next packet or hand over to processBlock when the queue is empty.
 * processBlock may request another mode change and arm checkTask, which polls the device info
 * until it changes and checks the version before moving on. A two-minute timeout aborts with 203
 * while a callback is armed, and abort or scheduleRestart clears every pending task.
 */
package com.pelvador.bluetooth.le.profile.jpod.firmware;

import android.os.Handler;

import app.util.Span;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.jpod.ChipType;
import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;

import java.util.List;

class PollState extends TransferController.State
		implements FirmwareTransfer.Listener {

	/**
	 * Shared with the sender, so abort and scheduleRestart clearing it also drop the sender's
	 * pending work.
	 */
	private Handler handler = new Handler();
	private boolean firstRun;
	private List<FirmwareTransfer.Packet> queue;
	private List<FirmwareTransfer.Packet> pendingQueue;
	/**
	 * Position in queue of the packet being sent; -1 after reset, so advanceTo(-1) starts at 0.
	 */
	private int index;
	/**
	 * Status from the last onError; onComplete aborts with it when it is non-zero.
	 */
	private int lastStatus;
	private int received;
	private boolean extended;
	/**
	 * Set once a packet of a type 1 or type 2 section succeeds; makes finishSequence wait for
	 * fresh device info instead of restarting at once.
	 */
	private boolean needRetry;
	/**
	 * Tells checkTask to end the state rather than continue with more sections.
	 */
	private boolean abortOnEnd;
	/**
	 * Device info timestamp taken before a mode request; checkTask waits until the reported
	 * timestamp differs from it.
	 */
	private long deviceTimestamp;
	private FirmwareTransfer sender;
	private FirmwareImage.Section currentBlock;


	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Fires only if nothing cancels it within the delay given to startTimeout.
			abort(203);
		}
	};

	// Polls until the device reports fresh info, then verifies the installed version.
	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			// The callback is cleared first so this task is the only poller, and it re-posts
			// itself every 500 ms until the device info timestamp moves past the one recorded
			// before the mode change.
			controller.setCallback(null, false);
			handler.removeCallbacks(this);
			BleDeviceInfo info = controller.getDevice().getDeviceInfo();

			if (info != null && info.timestamp != deviceTimestamp) {
				handler.removeCallbacks(timeoutTask);
				String current = info.getFirmwareVersion();
				String target = controller.pendingCommand.getVersion();

				// An empty target version skips the check; any other mismatch with the reported
				// version aborts with 310.
				if (target.length() != 0 && target.compareTo(current) != 0) {
					abort(310);
					return;
				}

				if (!BleSupport.isForced() && controller.getProfileConfig()
						.isUpdateAllowed() && controller.pendingCommand.findNext(
						currentBlock, 7) == null) {
					abort(311);
					return;
				}

				// abortOnEnd is set only by finishSequence, so this path ends the state instead of
				// moving past currentBlock.
				if (abortOnEnd) {
					scheduleRestart();
				} else {
					prepareBlocks(currentBlock);
				}
				return;
			}

			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Armed by begin after a mode request; it clears the controller callback and the timeout, then
	 * posts prepareBlocks(null) so it runs on a later handler turn.
	 */
	private final Runnable resumeTask = new Runnable() {
		@Override
		public void run() {
			armCallback(null, false, false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					prepareBlocks(null);
				}
			});
		}
	};


	PollState(TransferController ctl) {
		// Kind 1 makes this the state picked by bit 0x02 of the controller's mask.
		super(1, ctl);

		sender = new FirmwareTransfer(ctl, handler, this);
	}

	/**
	 * Called when the current section's queue is empty. If no later section in its group matches 7
	 * and the group has a non-zero base address, a mode change is requested and checkTask waits
	 * for the device; otherwise the next section is prepared at once.
	 */
	private void processBlock() {
		final FirmwareImage img = controller.pendingCommand;
		List<FirmwareImage.Section> sections = img.sectionGroup(currentBlock);
		FirmwareImage.Section sec = FirmwareImage.findNextMatching(currentBlock, 7,
				sections);
		int base = 0;

		if (sec == null) {
			base = img.findBaseAddress(sections);
		}

		if (base != 0) {
			final int flags = img.getFlags();
			final boolean forced = BleSupport.isForced();
			BleDevice dev = controller.getDevice();
			BleDeviceInfo cur = dev.getDeviceInfo();
			deviceTimestamp = (cur != null) ? cur.timestamp : 0;

			// With base 256, flag bits 1 and 2 pick the request only in a normal run; on an nRF
			// chip the first argument is always false. Extended, refresh-needed or forced runs use
			// a fixed request.
			if (base == 256) {
				if (!extended && !dev.needsInfoRefresh() && !forced) {
					final boolean norestart = (flags & 1) != 0;
					final boolean wait = (flags & 2) != 0;
					boolean isnrf = JPodBleProfile.getSocType() == ChipType.SOC_NRF;

					controller.requestMode(isnrf ? false : norestart, wait, true, true);
				} else {
					controller.requestMode(false, !forced, true, true);
				}

				if (dev.getBondState() == 12) {
					dev.removeBond();
				}
			} else {
				controller.requestMode(false, false, true, false);
			}

			sec = img.findNext(currentBlock, 7);
			// checkTask repeats only when another section follows, and the two-minute timeout is
			// armed.
			armCallback(checkTask, (sec != null), true);
		} else {
			prepareBlocks(currentBlock);
		}
	}

	private void startTimeout(long delay) {
		// Removing first keeps a single timeout pending, restarting the delay on each call.
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, delay);
	}

	/**
	 * A non-null callback with timeout arms 120000 ms; a null callback without timeout cancels the
	 * timeout; the other two combinations leave it as it is.
	 */
	private void armCallback(Runnable callback, boolean repeat,
							 boolean timeout) {

		controller.setCallback(callback, repeat);

		if (callback != null) {
			if (timeout) {
				startTimeout(2 * 60000);
			}
		} else if (!timeout) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	/**
	 * Starts the packet after idx and does nothing past the end; index, lastStatus and received
	 * are reset for each packet.
	 */
	private void advanceTo(int idx) {
		int next = idx + 1;
		if (next >= queue.size()) {
			return;
		}

		index = next;
		lastStatus = 0;
		received = 0;
		sender.start(queue.get(next));
	}

	/**
	 * With null, starts from the first section and falls back to findNext with 2, then 4;
	 * otherwise it takes the section after the given one. When none is left, the sequence
	 * finishes.
	 */
	private void prepareBlocks(FirmwareImage.Section section) {
		FirmwareImage img = controller.pendingCommand;

		if (img == null) {
			// A missing image aborts with 200 when the controller state is 0, or with 130
			// otherwise.
			abort(controller.getState() == 0 ? 200 : 130);
			return;
		}

		boolean forced = BleSupport.isForced();
		FirmwareImage.Section sec = (section != null)
				? img.findNext(section, 7)
				: img.findFirstSection();

		if (sec == null && section == null) {
			sec = img.findNext(null, 2);
		}
		if (sec == null && section == null) {
			sec = img.findNext(null, 4);
		}

		if (sec == null) {
			finishSequence();
			return;
		}

		// 7 by default, 14 for type 0 sections with fwType above 512 on a special uuid, and 6
		// overriding both when extended or the device needs an info refresh.
		int mode = 7;

		if (sec.type == 0 && sec.fwType > 512 && BleUuids
				.isSpecialUuid(controller.getDevice().uuid)) {
			mode = 14;
		}

		if (extended || controller.getDevice().needsInfoRefresh()) {
			mode = 6;
		}

		// A type 0 section starting at 0 is moved to the start of region five's span; this changes
		// the section in the image itself.
		if (sec.type == 0 && sec.range.start == 0) {
			Span loc = controller.getRecordInfo().getRegionFive().span;
			sec.range.start = loc.start;
		}

		List<FirmwareTransfer.Packet> packets = FirmwareTransfer
				.buildSectionPackets(sec, mode);

		// The queue built in begin goes ahead of the first section's packets once, then it is
		// dropped.
		if (extended && pendingQueue != null) {
			packets.addAll(0, pendingQueue);
			pendingQueue.clear();
			pendingQueue = null;
		}

		if (packets.size() == 0) {
			finishSequence();
			return;
		}

		int flags = img.getFlags();
		// Under flag 0x10000 the counter is reset only at a group's first section. Example: groups
		// of 100 and 50 bytes give a range of 0 to 150 on the very first section.
		if ((flags & 0x10000) != 0) {
			List<FirmwareImage.Section> group = img.sectionGroup(sec);

			if (group.indexOf(sec) == 0) {
				if (img.findBaseAddress(group) != 0) {
					if (section == null) {
						List<List<FirmwareImage.Section>> all = img.groupSections(
								-1);
						int total = 0;

						for (List<FirmwareImage.Section> g : all) {
							for (FirmwareImage.Section s : g) {
								total += s.range.length;
							}
						}

						startCounter(total, 0);
					}
				} else {
					int total = 0;

					for (FirmwareImage.Section s : group) {
						total += s.range.length;
					}

					startCounter(total, 0);
					controller.sendResult(4, 0);
				}
			}
		}

		// Both are read by onComplete, so they are set before the first packet starts.
		currentBlock = sec;
		queue = packets;
		advanceTo(-1);
	}

	private void finishSequence() {
		// With needRetry the device is told to disable, and checkTask, with no repeat, waits for
		// fresh info before restarting.
		if (needRetry) {
			abortOnEnd = true;
			controller.sendEnable(false);
			armCallback(checkTask, false, true);
		} else {
			abortOnEnd = false;
			scheduleRestart();
		}
	}

	@Override
	public void onStart(FirmwareTransfer.Packet packet) {
	}

	@Override
	public void onComplete(FirmwareTransfer.Packet packet) {
		// Only packets of type 1 or type 2 sections can set needRetry.
		boolean isJni = currentBlock.type == 1 || currentBlock.type == 2;
		if (isJni && packet.success) {
			needRetry = true;
		}

		// A zero status starts the next packet, or processBlock after the last one; any other
		// status aborts with it.
		if (lastStatus == 0) {
			if (index + 1 < queue.size()) {
				advanceTo(index);
			} else {
				processBlock();
			}
		} else {
			abort(lastStatus);
		}
	}

	@Override
	public void onError(FirmwareTransfer.Packet packet, int errType,
						long value, int status) {
		// While retries remain, only errType 8 records its status; other errors wait for the
		// retry.
		if (packet.retries > 0) {
			if (errType == 8) {
				lastStatus = status;
			}
			return;
		}

		// Progress counts only successful results: type 1 adds the packet length when value is 1,
		// type 2 adds value for mode 2 packets outside extended runs, and type 4 adds value.
		switch (errType) {
			case 1:
				if (status == 0 && value == 1) {
					received += packet.data.length;
					addProgress(packet.data.length);
				}
				break;
			case 2:
				if (!extended && packet.mode == 2 && status == 0) {
					received += (int) value;
					addProgress((int) value);
				}
				break;
			case 4:
				if (status == 0) {
					received += (int) value;
					addProgress((int) value);
				}
				break;
		}

		lastStatus = status;
	}

	@Override
	public void onEvent(int event, int value) {
		// Controller events go straight to the sender: onEvent to onNack, onIntEvent to onAck and
		// onLongEvent to onVerify.
		sender.onNack(event, value);
	}

	@Override
	public void onIntEvent(int event, int value) {
		sender.onAck(event, value);
	}

	@Override
	public void onData(int event, byte[] data, int status) {
	}

	@Override
	public void onLongEvent(int event, long value, int status) {
		sender.onVerify(event, value, status);
	}

	@Override
	void begin() {
		BleDevice dev = controller.getDevice();
		BleDeviceInfo info = dev.getDeviceInfo();
		FirmwareImage img = controller.pendingCommand;
		int flags = img.getFlags();
		syncMode();

		// The first begin after reset sets the counter to the image length, sets extended only
		// when both bits of 0x41000000 are set, and builds the extended queue over the record span
		// in mode 2.
		if (firstRun) {
			startCounter(img.totalLength(), 0);
			firstRun = false;
			extended = (flags & 0x41000000) == 0x41000000;
			sender.reset();

			if (extended) {
				Span loc = controller.getRecordInfo().getSpan();
				pendingQueue = FirmwareTransfer.buildPacketList(loc.start,
						null, 0, loc.length, 2);
			}
		}

		deviceTimestamp = (info != null) ? info.timestamp : 0;
		boolean enable = extended || (flags & 1) != 0;
		boolean disable = (flags & 2) != 0;

		// A forced run requests a mode only when flag bit 1 or 2 or extended applies; an unforced
		// run also does so for flag 256. Otherwise blocks start at once without waiting.
		if (BleSupport.isForced()) {
			if (enable || disable) {
				controller.requestMode(enable, disable, true, false);
			} else {
				armCallback(null, false, false);
				prepareBlocks(null);
				return;
			}
		} else if ((flags & 256) != 0 || enable || disable) {
			controller.requestMode(enable, true, true, false);
			dev.hasExtraFlag();
		} else {
			armCallback(null, false, false);
			prepareBlocks(null);
			return;
		}

		// resumeTask repeats with the timeout armed until the controller posts it.
		armCallback(resumeTask, true, true);
	}

	@Override
	void abort(int status) {
		// The callback and handler tasks are cleared first so nothing queued runs after the state
		// ends.
		controller.setCallback(null, false);
		handler.removeCallbacksAndMessages(null);
		super.abort(status);
	}

	@Override
	void scheduleRestart() {
		controller.setCallback(null, false);
		handler.removeCallbacksAndMessages(null);
		super.scheduleRestart();
	}

	@Override
	void reset() {
		super.reset();
		// firstRun makes the next begin set the counter and the extended queue again.
		firstRun = true;
		currentBlock = null;
		queue = null;
		index = -1;
		pendingQueue = null;
		lastStatus = 0;
		extended = false;
		needRetry = false;
		abortOnEnd = false;
		deviceTimestamp = 0;
	}
}
