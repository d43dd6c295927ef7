/*
 * Maps a UUID to a chip family. BleUuids.parseUuidField reads field 2 of the UUID's text form, and
 * a fixed set of ids selects SOC_CSR while any other parsed value gives SOC_NRF. A null UUID, or a
 * parse result of -1, falls back to DEFAULT.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.BleUuids;

import java.util.UUID;

public enum ChipType {
	SOC_CSR,
	SOC_NRF;

	public static final ChipType DEFAULT = SOC_NRF;

	public static ChipType fromUuid(final UUID uuid) {
		if (uuid != null) {
			final String fullId = uuid.toString();
			final int val = BleUuids.parseUuidField(fullId, 2);
			if (val != -1) {
				// Clearing bit 0x1000 lets an id such as 0x1030 match the same case as 0x30.
				switch(val & ~0x1000) { // ids that use the CSR chip
				case 0x00:
				case 0x30:
				case 0x62:
				case 0x66:
				case 0x70:
				case 0x72:
				case 0x77:
				case 0x177:
					return SOC_CSR;
				}

				return SOC_NRF;
			}
		}
		return DEFAULT;
	}
}
