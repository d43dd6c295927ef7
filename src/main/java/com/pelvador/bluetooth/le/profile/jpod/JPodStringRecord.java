package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.ByteUtils;

/**
 * Enclosure of JPod string-type record with timestamp defined in flash memory
 */
public class JPodStringRecord extends JPodRecord {
	private String str;

	JPodStringRecord(HeadInfo headInfo) {
		super(headInfo);
	}

	static JPodStringRecord parse(HeadInfo header, byte[] data) {
		if (header == null
 || header.getType() != 3
 || data == null || data.length < 8) return null;

		JPodStringRecord result = new JPodStringRecord(header);
		int offset = 8;
		// The string may use at most 120 bytes after the head, and fewer when the data is shorter.
		int maxlen = Math.min(data.length - 8, 120);
		int length = 0;
		// string is zero-terminated after the 8-byte head
		while (offset < 8 + maxlen) {
			if (data[offset] == 0) break;
			length++;
			offset++;
		}
		// With no zero byte the whole allowed length is read.
		result.str = ByteUtils.readString(data, 8, length);
		return result;
	}

	@Override
	public String toString() {
		return "{" + super.toString() + ", str=\"" + str + "\"}";
	}
}
