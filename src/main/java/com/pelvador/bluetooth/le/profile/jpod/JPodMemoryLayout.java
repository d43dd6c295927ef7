/*
 * Derives flash address regions of a module from the device's profile UUID, firmware version and
 * SoC type. configure sets baseSize and totalSize first and then builds four regions through
 * createRegion, which reads those fields, so they must be set before any region is built. The
 * constructor runs configure once. When the device or its UUID is null, the sizes keep their
 * previous or default values.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;

import app.util.Span;

import java.util.UUID;

/**
 * Descriptor of internal memory layout for JPod Bluetooth module
 */
public class JPodMemoryLayout {
	private String deviceName;
	private UUID profileUuid;
	private int totalSize = 0x80000;

	private MemoryRegion regionOne;
	private MemoryRegion regionThree;

	private MemoryRegion regionFive;
	private MemoryRegion regionNone;

	private int baseSize = 0x40000;

	public MemoryRegion getRegionOne() {
		return regionOne;
	}

	public MemoryRegion getRegionNone() {
		return regionNone;
	}

	public MemoryRegion getRegionFive() {
		return regionFive;
	}

	/**
	 * Kind selects the region: -1 whole memory, 3 data, 5 auxiliary, 6 the rest after the
	 * auxiliary area, and 100 baseSize bytes from 0; unknown kinds give an empty region at 0.
	 */
	MemoryRegion createRegion(int kind) {
		int size = baseSize;
		int base = baseSize;

		// Only LARGE_FLASH_MODEL counts here, so LARGE_FLASH_MODEL_2 takes the default branch:
		// with a 2 MiB total and a 0x40000 base, data spans 0x1c0000 bytes from 0x40000.
		boolean largeFlash = BleUuids.LARGE_FLASH_MODEL.equals(profileUuid);
		boolean extendedFlash = BleUuids.EXTENDED_FLASH_MODEL_1.equals(profileUuid) ||
				BleUuids.EXTENDED_FLASH_MODEL_2.equals(profileUuid) ||
				BleUuids.EXTENDED_FLASH_MODEL_3.equals(profileUuid) ||
				BleUuids.EXTENDED_FLASH_MODEL_4.equals(profileUuid);
		int dataSize = 0x100000;
		if (largeFlash) {
			base = 0x100000;
		} else if (!extendedFlash) {
			dataSize = totalSize - baseSize;
		} else {
			// Data runs from 0x150000 to 0x200000, the end of the 2 MiB total, just as the large
			// model's 0x100000 bytes from 0x100000 do.
			dataSize = 0xb0000;
			base = 0x150000;
		}

		int auxSize, auxBase;
		if (extendedFlash) {
			auxSize = 0x110000;
			auxBase = 0x40000;
		} else if (JPodBleProfile.socType == ChipType.SOC_NRF) {
			auxSize = 0x80000;
			auxBase = 0x20000;
		} else {
			auxSize = 0x10000;
			auxBase = 0;
		}

		int restBase = auxBase + auxSize;
		// Subtracts the three fixed 0x1000, 0x3000 and 0x1000 blocks; for example, baseSize
		// 0x40000 with the 0x10000 auxiliary area gives 0x2b000 bytes from 0x10000.
		int restSize = baseSize - auxSize - 0x1000 - 0x3000 - 0x1000;
		switch (kind) {
		case -1:
			// whole memory
			base = 0;
			size = totalSize;
			break;
		case 1:
			base = 0x1b000;
			size = 0x1000;
			break;
		case 2:
			base = 0x1f000;
			size = 0x1000;
			break;
		case 3:
			size = dataSize;
			break;
		case 4:
			base = 0x1c000;
			size = 0x3000;
			break;
		case 5:
			base = auxBase;
			size = auxSize;
			break;
		case 6:
			base = restBase;
			size = restSize;
			break;
		case 100:
			base = 0;
			break;
		default:
			base = 0;
			size = 0;
			break;
		}
		return new MemoryRegion(kind, base, size);
	}

	public Span getSpan() {
		return new Span(0, totalSize);
	}
	
	public MemoryRegion getRegionThree() {
		return regionThree;
	}

	public void configure(BleDevice device) {
		String name = null;
		if (device != null) {
			BleDeviceInfo extendedInfo = device.getDeviceInfo();
			profileUuid = device.uuid;
			if (extendedInfo != null) {
				name = extendedInfo.getFirmwareVersion();
			}
		} else {
			profileUuid = null;
		}

		deviceName = name;
		if (profileUuid != null) {
			if (deviceName == null) {
				if (profileUuid.equals(BleUuids.SMALL_FLASH_MODEL)) {
					baseSize = 0x20000;
				} else {
					baseSize = 0x40000;
				}
			} else if (profileUuid.equals(BleUuids.SMALL_FLASH_MODEL)) {
				baseSize = 0x20000;
			} else if (!profileUuid.equals(BleUuids.MIXED_FLASH_MODEL)) {
				baseSize = 0x40000;
			} else {
				if (deviceName.length() == 0) {
					// On the mixed model an empty firmware string leaves the previous base size
					// unchanged; the regions below are still built.
				} else if (JPodProfile.compareVersions(deviceName, "1.0.1410.06A") > 0) {
					baseSize = 0x40000;
				} else {
					baseSize = 0x20000;
				}
			}
			
			if (BleUuids.LARGE_FLASH_MODEL.equals(profileUuid)
 || BleUuids.LARGE_FLASH_MODEL_2.equals(profileUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_1.equals(profileUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_2.equals(profileUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_3.equals(profileUuid)
 || BleUuids.EXTENDED_FLASH_MODEL_4.equals(profileUuid)) {
				totalSize = 0x200000;
			} else {
				totalSize = 0x80000;
			}
		}

		regionNone = createRegion(-1);
		regionOne = createRegion(1);
		regionThree = createRegion(3);
		regionFive = createRegion(5);
	}

	public JPodMemoryLayout(BleDevice device) {
		configure(device);
	}

	public static class MemoryRegion {
		public final Span span;
		public final int kind;
		public MemoryRegion(int kind, int base, int size) {
			this.kind = kind;
			span = new Span(base, size);
		}
	}
}
