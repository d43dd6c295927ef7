/*
 * Decodes type 0xC records into Android Location fixes. tryParse rejects null input, content
 * shorter than 8 bytes, or another type. parseLocations walks 30-byte entries after an 8-byte
 * header, and it stops at an all-0xFF marker and skips all-zero entries. Entries with all position
 * fields zero are dropped, and the record is invalid when none are kept.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import android.location.Location;

import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.ilib.epo.GpsTimeUtils.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationRecord extends JPodRecord {
	private static final String TAG = LocationRecord.class.getSimpleName();

	private List<Location> locations = new ArrayList<Location>(4);

	LocationRecord(HeadInfo head) {
		super(head);
	}

	static LocationRecord tryParse(HeadInfo head, byte[] content) {
		if (head == null || content == null || content.length < 8) {
			return null;
		} else if (head.getType() != 0xc) {
			return null;
		} else {
			return parseLocations(head, content);
		}
	}

	private static LocationRecord parseLocations(HeadInfo head, byte[] content) {
		int offset = 8;
		// The payload is capped at 120 bytes, or four entries: a 200-byte content gives
		// min(192,120)+8 = 128, so entries start at 8, 38, 68 and 98.
		final int payloadEnd = Math.min(content.length - 8, 120) + 8;
		final LocationRecord record = new LocationRecord(head);
		final DateTime odt = new DateTime();
		record.setPayload(content);

		// each entry takes 30 bytes
		while (payloadEnd - offset >= 30) {
			int tag1  = ByteUtils.readUnsignedByte(content, offset++);
			int tag2  = ByteUtils.readUnsignedByte(content, offset++);
			int year  = ByteUtils.readUnsignedByte(content, offset++);
			int month = ByteUtils.readUnsignedByte(content, offset++);

			if (tag1   == 0xff && tag2   == 0xff && year  == 0xff && month == 0xff) {
				break;
			} else if (tag1   == 0x00 && tag2   == 0x00 && year  == 0x00 && month == 0x00) {
				// Four bytes were already read, so 26 more complete the 30-byte entry.
				offset += 26; // skip the rest of an empty entry
				continue;
			}

			final Location loc = new Location("QBand");
			final int dayHour = ByteUtils.readUnsignedByte(content, offset++);
			final int hourMinute = ByteUtils.readUnsignedByte(content, offset++);
			final int second = ByteUtils.readShort(content, offset) & 0xffff; offset += 2;

			odt.year   = year + 2000;
			odt.month  = (month & 0x0f);
			odt.day    = (dayHour >> 3);
			// The hour spans two bytes: dayHour 0x52 gives day 10 and upper bits 2, and hourMinute
			// 0xC5 adds 3, so hour 11 and minute 5.
			odt.hour   = ((dayHour & 0x07) << 2) + (hourMinute >> 6);
			odt.minute = (hourMinute & 0x3f);
			// The field holds milliseconds within the minute: 12345 becomes 12 seconds and 345 ms.
			odt.second = second / 1000;
			odt.millis = second % 1000;

			loc.setTime(odt.toMillis());

			offset += 2; // two bytes not used here
			long gp_time  = ByteUtils.readUnsignedInt(content, offset); offset += 4;
			int gp_num1   = ByteUtils.readInt(content, offset); offset += 4;
			int gp_num2   = ByteUtils.readInt(content, offset); offset += 4;
			int gp_alti   = ByteUtils.readInt(content, offset); offset += 4;
			int gp_sped   = ByteUtils.readShort(content, offset); offset += 2;
			int gp_user   = ByteUtils.readShort(content, offset); offset += 2;

			// Coordinates are in 1e-7 degrees, so 123456789 becomes 12.3456789; altitude, speed
			// and bearing are in hundredths.
			if (gp_time != 0 || gp_num1 != 0 || gp_num2 != 0 || gp_alti != 0) {
				loc.setLatitude((double)gp_num1 / 1E07);
				loc.setLongitude((double)gp_num2 / 1E07);
				loc.setAltitude((double)gp_alti / 100.0);
				loc.setSpeed(gp_sped / 100.0F);
				loc.setBearing(gp_user / 100.0F);
				record.locations.add(loc);
			}
		}
		return record;
	}

	@Override
	public boolean isInvalid() {
		return locations.isEmpty();
	}

	public List<Location> getLocations() {
		// Callers get a read-only view of the parsed fixes.
		return Collections.unmodifiableList(locations);
	}

	@Override public String toString() {
		return String.format(Locale.US, "{%s, items=%d}", super.toString(), locations.size());
	}
}
