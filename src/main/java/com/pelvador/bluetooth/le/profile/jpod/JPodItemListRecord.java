/*
 * Parses a type 7 flash record into at most 12 timestamped integer items and exposes them
 * read-only. parse copies the payload and zero-pads short input to 128 bytes. It then reads
 * 10-byte slots from offset 2 until an end marker, and a record with no items counts as invalid.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Enclosure of JPod list-type record with timestamp defined in flash memory
 */
public class JPodItemListRecord extends JPodRecord {
	public class RecordItem {
		public long clock;
		public int value;

		RecordItem(long timestamp, long value) {
			this.clock = timestamp;
			this.value = (int)value;
		}
		/**
		 * Splits value at its highest non-zero byte group, together with getLowBits: 0x12345678
		 * gives 0x12000000 here and 0x345678 there, while 0x1234 gives 0x1200 and 0x34.
		 */
		public int getHighBits() {
			int x = value;
			if ((x & 0xff000000) != 0) return x & 0xff000000;
			else if ((x & 0xffff0000) != 0) return x & 0xffff0000;
			return x & 0xff00;
		}
		public int getLowBits() {
			int x = value;
			if ((x & 0xff000000) != 0) return x & 0xffffff;
			else if ((x & 0xffff0000) != 0) return x & 0xffff;
			return x & 0xff;
		}
		public final long getAdjustedClock() {
			return adjustClock(clock);
		}
	}
	private List<RecordItem> items = new ArrayList<RecordItem>(12);

	JPodItemListRecord(HeadInfo headInfo) {
		super(headInfo);
	}

	static JPodItemListRecord parse(HeadInfo header, byte[] data) {
		if (header == null
 || header.getType() != 7
 || data == null || data.length < 8) return null;

		JPodItemListRecord result = new JPodItemListRecord(header);
		int offset = 2;
		result.copyPayload(data, 2, 126);
		if (data.length < 128) {
			// Padding keeps all 12 slots, which end at offset 122, inside the array; padded slots
			// read as zero.
			data = Arrays.copyOf(data, 128);
		}
		
		long previousClock = -1;
		// up to 12 items of a 6-byte timestamp and a 4-byte value
		for (int i=0; i<12; i++) {
			long timestamp = readWideTimestamp(data, offset);
			offset += 6;
			long value = readTimestamp(data, offset);
			offset += 4;
			
			// A zero slot ends the list only after a positive raw timestamp, so leading zero slots
			// are kept as items.
			if (timestamp == 0 && value == 0 && previousClock > 0) break;
			// A slot with all 48 timestamp bits and all 32 value bits set also ends the list.
			if (timestamp == 281474976710655L && value == 4294967295L) break;
			long clock;
			if (JPodBleProfile.socType == ChipType.SOC_NRF)
				clock = (long) (timestamp * PodClock.scale);
			else
				clock = timestamp;
			result.items.add(result.new RecordItem(clock, value));
			previousClock = timestamp;
		}
		return result;
	}

	@Override
	public boolean isInvalid() {
		return items.isEmpty();
	}

	public List<RecordItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public String toString() {
		return "{" + super.toString() + ", items=" + items.size() + "}";
	}
}
