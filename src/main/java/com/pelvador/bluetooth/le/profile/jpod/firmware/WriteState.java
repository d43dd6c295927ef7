/*
 * Reads the record region given by span in chunks and writes each chunk back as payload to the
 * write address. The last chunk is cut to the bytes left, and the state ends when none remain.
 */
package com.pelvador.bluetooth.le.profile.jpod.firmware;

import app.util.Span;

import java.util.Arrays;

class WriteState extends TransferController.State {

	Span span;
	int remaining;

	WriteState(TransferController ctl) {
		super(2, ctl);
	}

	private boolean resumeOrSend(int addr, boolean force) {
		// A forced call or a changed read address starts a new request; otherwise the last packet
		// is resent.
		if (force || controller.getReadCode() != addr) {
			return controller.sendRecordRequest(addr);
		}
		return controller.resendPacket();
	}

	@Override
	public void onData(int event, byte[] data, int status) {
		if (status != 0) {
			abort(status);
			return;
		}

		int needed = data.length;
		int take;

		// Example: with 10 bytes remaining, a 16-byte chunk is cut to 10 and the state ends.
		if (needed <= remaining) {
			take = data.length;
		} else {
			take = remaining;
			data = Arrays.copyOf(data, take);
		}

		remaining -= take;
		int target = controller.getWriteCode();
		sendBytes(target, data);

		if (remaining == 0) {
			scheduleRestart();
		} else {
			resumeOrSend(target + take, false);
		}
	}

	@Override
	void begin() {
		syncMode();

		if (span == null) {
			abort(130);
			return;
		}

		blockLength = span.start;
		blockCount = span.end();
		remaining = span.length;
		startCounter(remaining, 0);

		// A failed first request aborts with 101.
		if (!resumeOrSend(span.start, true)) {
			abort(101);
		}
	}

	@Override
	void reset() {
		super.reset();
		remaining = 0;
	}
}
