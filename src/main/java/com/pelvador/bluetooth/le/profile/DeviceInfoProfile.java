package com.pelvador.bluetooth.le.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Assigned Numbers
 * Service UUID: 0x180A
 * <p/>
 * UUID  Name
 * 0x2A23    System ID
 * 0x2A24    Model Number String
 * 0x2A25    Serial Number String
 * 0x2A26    Firmware Revision String
 * 0x2A27    Hardware Revision String
 * 0x2A28    Software Revision String
 * 0x2A29    Manufacturer Name String
 * 0x2A2A    IEEE Regulatory Certification Data List
 * 0x2A50    PnP ID
 */
public class DeviceInfoProfile extends BleProfile {
	/**
	 * The SLOTn names give the order of BleDeviceInfo slots: slot 0 is manufacturer, 1 model, 2
	 * serial, 3 hardware, 4 firmware, 5 software.
	 */
	public static final UUID SERVICE_UUID = BleUuids.buildUuid16(0x180A);
	public static final UUID SLOT0_UUID = BleUuids.buildUuid16(0x2A29);
	public static final UUID SLOT1_UUID = BleUuids.buildUuid16(0x2A24);
	public static final UUID SLOT2_UUID = BleUuids.buildUuid16(0x2A25);
	public static final UUID SLOT3_UUID = BleUuids.buildUuid16(0x2A27);
	public static final UUID SLOT4_UUID = BleUuids.buildUuid16(0x2A26);
	public static final UUID SLOT5_UUID = BleUuids.buildUuid16(0x2A28);
	public static final UUID MAC_ADDRESS_UUID = BleUuids.buildUuid16(0x2A23);
	public static final UUID VENDOR_UUID = BleUuids.buildUuid16(0x2A50);

	private final List<UUID> characteristics = new ArrayList<>();

	private final BleDeviceInfo deviceInfo = new BleDeviceInfo();

	/**
	 * Position in the characteristics list of the read in flight.
	 */
	private int index;

	/**
	 * Returns the entry after currentIndex and moves index onto it, or null at the end of the list
	 * without moving; -1 starts from the first entry.
	 */
	private UUID nextCharacteristic(int currentIndex) {
		final int nextIndex = currentIndex + 1;
		if ((nextIndex < 0) || (nextIndex >= characteristics.size())) {
			return null;
		}
		final UUID uuid = characteristics.get(nextIndex);
		index = nextIndex;
		return uuid;
	}

	public DeviceInfoProfile() {
		super(SERVICE_UUID);
	}

	public boolean readDeviceName() {
		final String btName = getDevice().getBluetoothName();
		// 如果btname是空的, 設為空值
		deviceInfo.setStringAt(BleDeviceInfo.NAME_SLOT, (TextUtils.isEmpty(btName) ? null : btName));

		final UUID uuid = nextCharacteristic(-1);
		return (uuid != null) ? readCharacteristicByUuid(uuid, null) : false;
	}

	@Override
	public void onServiceStatus(int status) {
		if (status != 0) {
			return;
		}

		// Every successful service start discards earlier results and rebuilds the read queue.
		deviceInfo.reset();
		characteristics.clear();

		final List<BluetoothGattCharacteristic> list = getCharacteristics();
		if (list == null) {
			return;
		}

		for (BluetoothGattCharacteristic characteristic : list) {
			final UUID uuid = characteristic.getUuid();
			// Only these five characteristics are queued; model number, system id and PnP id are
			// skipped even when the device offers them.
			switch (BleUuids.getServiceId(uuid)) {
				case 0x2a25: // SERIAL number
				case 0x2a26: // FW revision
				case 0x2a27: // HW revision
				case 0x2a28: // SW revision
				case 0x2a29: // MANUFACTURER
					break;

				default:
					continue;
			}

			// Queue the characteristic; they are read one by one
			characteristics.add(uuid);
		}

		if (!characteristics.isEmpty()) {
			// Start up process
			CommonUtils.postAtTime(getHandler(false), new Runnable() {
				@Override
				public void run() {
					// NOTE: Read device name first.
					readDeviceName();
				}
			}, null, 200);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object userData, int status) {
		// A failed read stops the chain: no next read is issued and the result is never published.
		if (status != 0) {
			return;
		}

		final UUID uuid = characteristic.getUuid();
		deviceInfo.parseCharacteristic(uuid, characteristic.getValue());

		// Read next characteristic
		final UUID nextCharacteristic = nextCharacteristic(index);
		if (nextCharacteristic != null) {
			// NOTE: we read other characteristics.
			readCharacteristicByUuid(nextCharacteristic, null);
		} else {
			// NOTE: Finalize the parsing of device info.
			writeValue(SERVICE_UUID, deviceInfo);
		}
	}

	@Override
	protected void onProfileStateChanged(int state) {
		super.onProfileStateChanged(state);

		if (state == 0) {
			// Clear characteristic lists
			characteristics.clear();
			deviceInfo.reset();
			// Resets the position; the next chain restarts from -1 through readDeviceName.
			index = 0;
		}
	}

	public BleDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
}
