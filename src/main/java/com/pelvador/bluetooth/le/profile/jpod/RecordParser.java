/*
 * Reads a record's head and hands the raw bytes to the parser for its type. A head that fails to
 * parse, or a type not listed, gives null. isExtendedType and isValidType check a type against
 * fixed lists.
 */
package com.pelvador.bluetooth.le.profile.jpod;

final class RecordParser {

	public static JPodRecord parseRecord(int offset, byte[] rawdata) {
		final JPodRecord.HeadInfo head = JPodRecord.parseHead(offset, rawdata, 0, null);

		if (head == null) return null;

		switch (head.getType()) {
		case 1 : case 0xA : // both types share the same format
			return SlotRecord.parse(head, rawdata);
		case 3:
			return JPodStringRecord.parse(head, rawdata);
		case 4:
			return ActionRecord.parseActions(head, rawdata);
		case 5:
			return PanicRecord.parse(head, rawdata);
		case 7:
			return JPodItemListRecord.parse(head, rawdata);
		case 8: case 9: case 0xB:
			return HeartRateRecord.parse(head, rawdata);
		case 0xC:
			return LocationRecord.tryParse(head, rawdata);
		}
		return null;
	}

	static boolean isExtendedType(int type) {
		// Only the low byte is compared, so for example 0x108 counts as type 8.
		switch (type & 0xff) {
		case 8: case 9: case 0xa: case 0xb:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Whether a page's first byte is the low byte of a record type that parseRecord knows.
	 */
	static boolean isValidType(byte type) {
		switch (type) {
		case 1: case 3: case 4: case 5: case 7: case 8: case 9: case 0xA: case 0xB: case 0xC:
			return true;
		default:
			return false;
		}
	}
}
