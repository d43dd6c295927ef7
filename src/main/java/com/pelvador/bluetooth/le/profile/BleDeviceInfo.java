/*
 * Holds device-information strings in a fixed array of seven slots, plus an optional vendor ID
 * record and a creation time, and fills them from raw characteristic bytes. parseCharacteristic
 * picks the parser by the characteristic's 16-bit ID: the string parsers store decoded text, while
 * parseAddress and parseVendor decode numbers. The object is parcelable, and clone copies it by
 * writing it to a Parcel and reading it back through CREATOR.
 */
package com.pelvador.bluetooth.le.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ByteUtils;

import java.util.UUID;

public class BleDeviceInfo implements Parcelable, Cloneable {
	private static final String TAG = BleDeviceInfo.class.getSimpleName();

	/**
	 * Slots as parseCharacteristic fills them: 0 manufacturer, 1 model (the Bluetooth name unless
	 * 0x2A24 is read), 2 serial, 3 hardware, 4 firmware revision, 5 software revision, which holds
	 * the firmware version string (getFirmwareVersion).
	 */
	static final int NAME_SLOT = 1;
	static final int SERIAL_SLOT = 2;
	static final int MANUFACTURER_SLOT = 0;
	static final int MODEL_SLOT = 1;
	static final int HARDWARE_SLOT = 3;
	static final int FIRMWARE_VER_SLOT = 5;

	/**
	 * Slot 6 holds the system ID as hex text; no public getter reads it.
	 */
	private static final int ADDRESS_SLOT = 6;
	private static final int SLOT_SIZE = 7;

	public static class VendorId {
		public final int vidSource;
		public final int vid;
		public final int pid;
		public final int version;

		VendorId(int vidSource, int vid, int pid, int version) {
			this.vidSource = vidSource;
			this.vid = vid;
			this.pid = pid;
			this.version = version;
		}

		@Override
		public String toString() {
			return super.toString()
					+ " [vid_src=" + vidSource
					+ ",vid=0x" + Integer.toHexString(vid)
					+ ",pid=0x" + Integer.toHexString(pid)
					+ ",ver=0x" + Integer.toHexString(version) + "]";
		}
	}

	public long timestamp;

	private final String[] slots = new String[SLOT_SIZE];

	private VendorId vendor;

	public BleDeviceInfo() {
		this.timestamp = SystemClock.elapsedRealtime();
	}

	public BleDeviceInfo(Parcel src) {
		// readStringArray fills the existing array, so the parcel must hold as many strings as
		// writeToParcel wrote from an array of the same size.
		src.readStringArray(slots);
		if (src.readInt() == 1) {
			final int vidSrc = src.readInt();
			final int vId = src.readInt();
			final int pId = src.readInt();
			final int version = src.readInt();
			this.vendor = new VendorId(vidSrc, vId, pId, version);
		}
		// The stored timestamp is read to keep the parcel position in step and is then replaced,
		// so a rebuilt or cloned object carries its own creation time.
		this.timestamp = src.readLong();
		timestamp = SystemClock.elapsedRealtime();
	}

	@Override
	public BleDeviceInfo clone() {
		Parcel p = null;
		try {
			p = Parcel.obtain();
			// Rewinding before reading is needed because writing leaves the position at the end of
			// the data.
			p.setDataPosition(0);
			writeToParcel(p, 0);
			p.setDataPosition(0);
			return BleDeviceInfo.CREATOR.createFromParcel(p);
		} catch (Exception e) {
			// Any failure while copying yields null rather than an exception.
			return null;
		} finally {
			if (p != null) {
				p.recycle();
			}
		}
	}

	public String getModel() {
		return stringAt(MODEL_SLOT);
	}

	public String getManufacturer() {
		return stringAt(MANUFACTURER_SLOT);
	}

	String stringAt(int index) {
		return (slots[index] != null) ? slots[index] : "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getSerialNumber() {
		return stringAt(SERIAL_SLOT);
	}

	public String getFirmwareVersion() {
		return stringAt(FIRMWARE_VER_SLOT);
	}

	public String getHardwareRevision() {
		return stringAt(HARDWARE_SLOT);
	}

	public void parseCharacteristic(UUID characteristicUuid, byte[] value) {
		final int uuid = BleUuids.getServiceId(characteristicUuid);
		// IDs not listed fall through to default and leave the object unchanged.
		switch (uuid) {
			case 0x2a23:
				parseAddress(value);
				break;
			case 0x2a24:
				setStringFromBytes(1, value);
				break;
			case 0x2a25:
				setStringFromBytes(2, value);
				break;
			case 0x2a26:
				setStringFromBytes(4, value);
				break;
			case 0x2a27:
				// Hardware revision
				setStringFromBytes(3, value);
				break;
			case 0x2a28:
				setStringFromBytes(5, value);
				break;
			case 0x2a29:
				setStringFromBytes(0, value);
				break;
			case 0x2a50:
				parseVendor(value);
				break;
			default:
				break;
		}
	}

	public void parseVendor(byte[] value) {
		// Needs at least 7 bytes: one source byte at offset 0, then three unsigned 16-bit values
		// at offsets 1, 3 and 5. Shorter data keeps the old vendor.
		if ((value != null) && (value.length >= 7)) {
			final int vidSrc = ByteUtils.readUnsignedByte(value, 0);
			final int vId = ByteUtils.readUnsignedShort(value, 1);
			final int pId = ByteUtils.readUnsignedShort(value, 3);
			final int version = ByteUtils.readUnsignedShort(value, 5);

			vendor = new VendorId(vidSrc, vId, pId, version);
		}
	}

	public void setStringFromBytes(int slotIndex, byte[] value) {
		// Null or empty bytes keep the slot's previous text.
		if ((value != null) && (value.length != 0)) {
			setStringAt(slotIndex, ByteUtils.readString(value, 0, -1));
		}
	}

	public void parseAddress(byte[] value) {
		// Needs at least 8 bytes; the 64-bit value at offset 0 is stored as base-16 text.
		if ((value != null) && (value.length >= 8)) {
			setStringAt(ADDRESS_SLOT, ByteUtils.readUint64(value, 0).toString(16));
		}
	}

	public void reset() {
		for (int i = 0; i < slots.length; ++i) {
			slots[i] = null;
		}

		vendor = null;
	}

	boolean setStringAt(int index, String value) {
		// Out-of-range indexes are rejected with false and leave the slots untouched.
		if ((index < 0) || (index >= slots.length)) {
			return false;
		}
		slots[index] = value;
		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(slots);
		// A 1/0 flag tells the Parcel constructor whether four vendor ints follow; the write order
		// here must match the read order there.
		dest.writeInt((vendor != null) ? 1 : 0);
		if (vendor != null) {
			dest.writeInt(vendor.vidSource);
			dest.writeInt(vendor.vid);
			dest.writeInt(vendor.pid);
			dest.writeInt(vendor.version);
		}
		dest.writeLong(timestamp);
	}

	public static final Parcelable.Creator<BleDeviceInfo> CREATOR = new Parcelable.Creator<BleDeviceInfo>() {
		@Override
		public BleDeviceInfo createFromParcel(Parcel src) {
			return new BleDeviceInfo(src);
		}

		@Override
		public BleDeviceInfo[] newArray(int size) {
			return new BleDeviceInfo[size];
		}
	};
}
