package com.pelvador.bluetooth.le.profile.jpod;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.ResultCallback;
import com.pelvador.bluetooth.le.profile.cycling.CyclingFeature;
import com.pelvador.bluetooth.le.profile.cycling.CyclingService;

import java.util.Arrays;
import java.util.UUID;

/**
 * A feature of the JPod service that talks to the device over its command channel. Each command is
 * written as {@code cmd u8, arg u24 LE, data (at most 16 bytes)}; when a reply is expected the
 * channel is then read, and the reply is {@code status u8, payload}. Reading again (resendPacket)
 * gives the next reply of the same request, e.g. the next 19 bytes of a memory read.
 * The constructor keeps off the owner's fields: CyclingService builds the features before the
 * owner's initialisers run.
 */
public abstract class JPodBleProfile extends CyclingFeature {
	/** Command and ack channel of the JPod service. */
	public static final UUID characteristicUuid = CyclingService.CONTROL_POINT_UUID;

	static final int CMD_LEVEL = 1, CMD_INFO = 2, CMD_SAMPLE = 3, CMD_POWER = 4, CMD_PAGE = 5,
			CMD_READ = 6, CMD_MASK = 8, CMD_STOP = 9, CMD_DATE = 10, CMD_RESET = 11, CMD_ENABLE = 12,
			CMD_CRC = 13, CMD_ADDRESS = 14, CMD_DATA = 15, CMD_PAYLOAD = 16;

	private static final int K_NONE = 0, K_LEVEL = 1, K_INFO = 2, K_SAMPLE = 3, K_READ = 4, K_RECORD = 5,
			K_CRC = 6, K_ACK = 7, K_PAYLOAD = 8, K_CHUNK = 9, K_COMMAND = 10, K_DATE = 11, K_RESET = 12;

	public static ChipType socType = ChipType.DEFAULT;

	/** Whether the device answered the info request since the connection began. */
	private static boolean handshakeDone;

	public static ChipType getSocType() {
		return socType;
	}

	/** Called when a connection begins: every feature starts over with the handshake. */
	public static void resetState() {
		handshakeDone = false;
		OpCodes.lastCommand = -1;
	}

	public static class OpCodes {
		/** Response id of the last answered command. */
		public static int lastCommand = -1;
	}

	/** One request on the command channel; it is the tag of its write and of its reads. */
	public static class Packet {
		public final Object owner;
		public final int command;
		/** 24-bit argument; 0xFFFFFF and 0xFFFFFC mark the repeating requests. */
		public final int sequence;
		final byte[] data;
		final int expect;
		final int kind;
		final boolean needsReply;
		int address;
		Object context;
		ResultCallback callback;
		byte[] chunks;

		Packet(Object owner, int command, int sequence, byte[] data, int expect, int kind, boolean needsReply) {
			this.owner = owner;
			this.command = command & 0xFF;
			this.sequence = sequence & 0xFFFFFF;
			this.data = data;
			this.expect = expect;
			this.kind = kind;
			this.needsReply = needsReply;
		}

		byte[] toBytes() {
			int len = data != null ? Math.min(data.length, 16) : 0;
			byte[] b = new byte[4 + len];
			b[0] = (byte) command;
			ByteUtils.writeLittleEndian(sequence, 3, b, 1);
			if (len > 0) System.arraycopy(data, 0, b, 4, len);
			return b;
		}
	}

	/** Read positions of the memory requests. */
	public static class RecordCursor {
		/** Address of the data last received. */
		public int dataAddress = -1;
		/** Address the next read returns. */
		public int requestAddress = -1;
	}

	protected final JPodServiceManager owner;
	protected Handler handler;
	protected boolean enabled;
	protected int sendMode;
	protected Packet currentPacket;
	protected int currentPage = -1;
	protected int currentSlot;
	protected int serviceType;
	protected int profileId;
	protected final RecordCursor recordCursor = new RecordCursor();
	protected BluetoothGattCharacteristic characteristic;
	protected long lastReceiveTime;
	/** Whether this feature's start hook was posted for the current handshake. */
	private boolean handshakeSeen;

	protected JPodBleProfile(int index, JPodServiceManager owner) {
		super(index, owner);
		this.owner = owner;
		this.serviceType = index;
		this.profileId = index;
	}

	public Handler getHandler() {
		if (handler == null) {
			handler = owner.getHandler(false);
		}
		return handler;
	}

	public BleDevice getDevice() {
		return owner.getDevice();
	}

	/** Profile state of the owning connection: 22 when services are resolved, 0 when down. */
	public int getState() {
		return owner.getOwner() != null ? owner.getOwnerState() : 0;
	}

	public boolean isReady() {
		return active && enabled && getState() == 22 && isFinished();
	}

	public boolean isFinished() {
		return handshakeDone;
	}

	public JPodMemoryLayout getRecordInfo() {
		return owner.getProfile().layout;
	}

	/** Device clock now, in microseconds. */
	public long getCurrentTime() {
		return PodClock.toRtc(System.currentTimeMillis());
	}

	public JPodServiceManager getHost() {
		return owner;
	}

	public void setMode(int mode) {
		sendMode = mode;
	}

	@Override
	protected void onActivate() {
		super.onActivate();
		handler = owner.getHandler(false);
		reset();
		getCharacteristics();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		enabled = false;
	}

	private final Runnable handshake = new Runnable() {
		@Override
		public void run() {
			startHandshake();
		}
	};

	/** Looks up the command channel, turns its notifications on and starts the handshake. */
	public void getCharacteristics() {
		characteristic = getCharacteristic(characteristicUuid);
		enabled = characteristic != null;
		if (!enabled) {
			return;
		}
		owner.enableNotification(characteristicUuid, true);
		startHandshake();
	}

	/**
	 * The handshake waits for the device information, which sets the memory layout and model the
	 * features work with.
	 */
	private void startHandshake() {
		getHandler().removeCallbacks(handshake);
		if (!enabled || getState() != 22) {
			return;
		}
		if (getDevice() == null || getDevice().getDeviceInfo() == null) {
			getHandler().postDelayed(handshake, 200);
			return;
		}
		if (handshakeDone) {
			handshakeSeen = true;
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (active) cancelPoll();
				}
			});
		} else {
			sendFinish();
		}
	}

	/** Runs once the handshake is done, or at once when it was done before; features add their start. */
	protected void cancelPoll() {
	}

	/** Drops the state of the last connection; called on each activation. */
	protected void reset() {
		currentPacket = null;
		handshakeSeen = false;
		currentPage = -1;
		recordCursor.dataAddress = recordCursor.requestAddress = -1;
	}

	// ---- senders ----

	private boolean send(Packet p) {
		if (characteristic == null) {
			characteristic = getCharacteristic(characteristicUuid);
		}
		if (characteristic == null) {
			return false;
		}
		currentPacket = p;
		return owner.writeCharacteristic(characteristic, p, p.toBytes(), false);
	}

	private boolean send(int cmd, int arg, byte[] data, int kind) {
		return send(new Packet(this, cmd, arg, data, cmd, kind, true));
	}

	public boolean setLevel(int level) {
		return send(CMD_LEVEL, level, null, K_LEVEL);
	}

	public boolean sendPowerMode(boolean on) {
		return send(new Packet(this, CMD_POWER, on ? 1 : 0, null, CMD_POWER, K_NONE, false));
	}

	/** Asks for the device sample (clock and axes); the reply goes to handleWriteResult. */
	public boolean sendPing() {
		return send(CMD_SAMPLE, 0, null, K_SAMPLE);
	}

	/** Asks for the device info (clock, flags, page count); the reply goes to handleRecordInfo. */
	public boolean sendFinish() {
		return send(CMD_INFO, 0, null, K_INFO);
	}

	/** Reads the next reply of the last request. */
	public boolean resendPacket() {
		Packet p = currentPacket;
		if (p == null || characteristic == null) {
			return false;
		}
		return owner.readCharacteristic(characteristic, p);
	}

	public int[] splitPosition(int address) {
		int rel = address - getRecordInfo().getRegionThree().span.start;
		return new int[] { rel / 128, rel % 128 };
	}

	/** Reads the header of a 128-byte record page. */
	public boolean selectPage(int page) {
		int addr = getRecordInfo().getRegionThree().span.start + page * 128;
		currentPage = page;
		return sendAddress(addr);
	}

	/** Reads memory from the given address on, 19 bytes a reply. */
	public boolean sendAddress(int address) {
		recordCursor.requestAddress = address;
		return send(CMD_READ, address, null, K_READ);
	}

	public boolean sendRecordRequest(int address) {
		return sendAddress(address);
	}

	public boolean sendEnable(boolean enable) {
		return send(new Packet(this, CMD_ENABLE, enable ? 1 : 0, null, CMD_ENABLE, K_NONE, false));
	}

	/** Asks for the checksum of the 4 KiB block at address; the reply goes to onCounter. */
	public boolean sendTimeSync(int address) {
		return send(CMD_CRC, address, null, K_CRC);
	}

	/** Prepares the 4 KiB block at address for writing; the ack goes to onSeqAck. */
	public boolean sendAddressMasked(int address) {
		return send(CMD_ADDRESS, address, null, K_ACK);
	}

	public boolean sendData(int address, byte[] data) {
		return send(CMD_DATA, address, data, K_ACK);
	}

	public boolean sendMask(boolean accel, boolean rg, boolean gps, boolean sleep) {
		int mask = (accel ? 1 : 0) | (rg ? 2 : 0) | (gps ? 4 : 0) | (sleep ? 8 : 0);
		return send(new Packet(this, CMD_MASK, mask, null, CMD_MASK, K_NONE, false));
	}

	public boolean sendStop() {
		return send(new Packet(this, CMD_STOP, 0, null, CMD_STOP, K_NONE, false));
	}

	public boolean sendDate(boolean sync) {
		return sendDate(sync, 0);
	}

	/**
	 * Sends the phone time (UTC seconds u32, time-zone offset in minutes i16) and, when key is not
	 * 0, the key the server's check gave (u32). The reply carries the watch's auth code (u32), 0
	 * once the watch holds its key.
	 */
	public boolean sendDate(boolean sync, int key) {
		long now = System.currentTimeMillis();
		byte[] data = new byte[key != 0 ? 10 : 6];
		ByteUtils.writeLittleEndian(now / 1000, 4, data, 0);
		ByteUtils.writeLittleEndian(java.util.TimeZone.getDefault().getOffset(now) / 60000, 2, data, 4);
		if (key != 0)
			ByteUtils.writeLittleEndian(key, 4, data, 6);
		return send(new Packet(this, CMD_DATE, sync ? 1 : 0, data, CMD_DATE, K_DATE, true));
	}

	public boolean sendReset(int seek) {
		return send(CMD_RESET, seek, null, K_RESET);
	}

	public boolean sendCommand(int cmd, int arg, byte[] data, int expect) {
		return sendCommandEx(cmd, arg, data, expect, true);
	}

	/** Sends a command; only a final one is answered, through dispatchResponse or onBlockData. */
	public boolean sendCommandEx(int cmd, int arg, byte[] data, int expect, boolean last) {
		return send(new Packet(this, cmd, arg, data, expect, K_COMMAND, last));
	}

	public boolean sendWithPayload(int type, int arg, byte[] data, Object context, ResultCallback cb) {
		Packet p = new Packet(this, CMD_PAYLOAD, arg, data, type, K_PAYLOAD, true);
		p.context = context;
		p.callback = cb;
		return send(p);
	}

	public boolean readRecord(int address, int type, Object context, ResultCallback cb) {
		Packet p = new Packet(this, CMD_READ, address, null, type, K_RECORD, true);
		p.context = context;
		p.callback = cb;
		return send(p);
	}

	/** Writes data from address on in 16-byte blocks; the callback hears the end or the first error. */
	public boolean writeChunked(int address, byte[] data, Object context, ResultCallback cb) {
		return sendChunk(address, data, 0, context, cb);
	}

	private boolean sendChunk(int base, byte[] all, int off, Object context, ResultCallback cb) {
		byte[] block = Arrays.copyOfRange(all, off, Math.min(all.length, off + 16));
		Packet p = new Packet(this, CMD_DATA, base + off, block, off, K_CHUNK, true);
		p.address = base;
		p.chunks = all;
		p.context = context;
		p.callback = cb;
		return send(p);
	}

	// ---- GATT callbacks ----

	@Override
	public void onCharacteristicWrite(BluetoothGattCharacteristic ch, Object tag, int status) {
		if (!(tag instanceof Packet) || ((Packet) tag).owner != this) {
			return;
		}
		Packet p = (Packet) tag;
		if (status != 0) {
			deliver(ch, p, null, status);
		} else if (p.needsReply && !owner.readCharacteristic(ch, p)) {
			deliver(ch, p, null, owner.checkStatus());
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGattCharacteristic ch, Object tag, int status) {
		if (!(tag instanceof Packet) || ((Packet) tag).owner != this) {
			return;
		}
		lastReceiveTime = System.currentTimeMillis();
		deliver(ch, (Packet) tag, status == 0 ? ch.getValue() : null, status);
	}

	private void deliver(BluetoothGattCharacteristic ch, Packet p, byte[] value, int status) {
		if (status == 0) {
			if (value == null || value.length == 0) {
				status = 129;
			} else {
				status = value[0] & 0xFF;
			}
		}
		byte[] payload = status == 0 ? Arrays.copyOfRange(value, 1, value.length) : null;
		switch (p.kind) {
		case K_LEVEL:
			onPayloadAck(p.sequence, status);
			break;
		case K_INFO:
			if (status == 0) {
				owner.clock.parseInfo(value);
				if (!handshakeDone || !handshakeSeen) {
					handshakeDone = handshakeSeen = true;
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (active) cancelPoll();
						}
					});
				}
			}
			handleRecordInfo(value, status);
			break;
		case K_SAMPLE:
			if (status == 0) {
				owner.clock.parseTimedSample(value, lastReceiveTime);
			}
			handleWriteResult(value, status);
			break;
		case K_READ: {
			int addr = recordCursor.requestAddress;
			recordCursor.dataAddress = addr;
			if (status == 0) {
				recordCursor.requestAddress = addr + value.length - 1;
			}
			onRecordPayload(addr, value, status);
			break;
		}
		case K_RECORD:
			if (p.callback != null) {
				p.callback.onResult(payload, p.context, status);
			}
			break;
		case K_PAYLOAD:
			if (p.callback != null) {
				p.callback.onResult(status == 0 ? value : null, p.context, status);
			}
			break;
		case K_CRC:
			onCounter(p.sequence, status == 0 && value.length >= 5 ? ByteUtils.readUnsignedInt(value, 1) : -1, status);
			break;
		case K_ACK:
			if (status == 0) {
				onSeqAck(p.command, status);
			} else {
				onEvent(p.command, status);
			}
			break;
		case K_CHUNK: {
			int next = p.expect + 16;
			if (status != 0 || next >= p.chunks.length) {
				if (p.callback != null) p.callback.onResult(null, p.context, status);
			} else if (!sendChunk(p.address, p.chunks, next, p.context, p.callback)) {
				if (p.callback != null) p.callback.onResult(null, p.context, owner.checkStatus());
			}
			break;
		}
		case K_DATE:
			owner.sendMessage(100, status, 0, status == 0 && value.length >= 5 ? ByteUtils.readUnsignedInt(value, 1) : 0L);
			break;
		case K_RESET:
			owner.sendMessage(101, status, 0, null);
			break;
		case K_COMMAND:
			OpCodes.lastCommand = p.expect;
			if (payload != null && payload.length > 1) {
				onBlockData(p.expect, value, status);
			} else {
				dispatchResponse(ch, p, status);
			}
			break;
		default:
			break;
		}
	}

	// ---- hooks ----

	protected void onPayloadAck(int command, int status) {
	}

	protected void onSeqAck(int command, int status) {
	}

	protected void onEvent(int command, int status) {
	}

	protected void onCounter(int address, long value, int status) {
	}

	protected void onRecordPayload(int address, byte[] data, int status) {
	}

	protected void onSubPayload(int address, byte[] data, int status) {
	}

	protected void handleRecordInfo(byte[] value, int status) {
	}

	protected void handleWriteResult(byte[] value, int status) {
	}

	protected void onBlockData(int blockId, byte[] data, int status) {
	}

	protected void dispatchResponse(BluetoothGattCharacteristic characteristic, Object tag, int response) {
	}
}
