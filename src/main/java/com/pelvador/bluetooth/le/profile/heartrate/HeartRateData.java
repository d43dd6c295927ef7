/*
 * Decodes one heart rate measurement packet into a heart rate, an optional energy expended value
 * and optional RR intervals, stamped with the caller's control status and time. The static parse
 * creates an instance, lets parseData fill it and turns any failure into null, so callers get
 * either a parsed object or nothing.
 */
package com.pelvador.bluetooth.le.profile.heartrate;

import com.pelvador.bluetooth.le.ByteUtils;

import java.util.Arrays;

public class HeartRateData implements Cloneable {
	
	private static final String TAG = HeartRateData.class.getSimpleName();

	private int flags;
	private int heartRate;
	private float[] rrIntervals;
	private int energyExpended;
	private int controlStatus;
	private long timestamp;
	
	public HeartRateData() {
		// Starts with no readings: energyExpended -1 means absent and controlStatus -1 means
		// unknown.
		reset(-1, 0);
	}
	
	public int getHeartRate() {
		return heartRate;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void reset(int ctrlSt, long tm) {
		flags = 0;
		heartRate = 0;
		rrIntervals = null;
		energyExpended = -1;
		timestamp = tm;
		controlStatus = ctrlSt;
	}
	
	@SuppressWarnings("unused")
	private int parseData(byte[] b, int ctrlSt, long tm) {

		// A null array throws here, outside the try, and parse catches the exception instead.
		int len = b.length;

		reset(ctrlSt, tm);

		int pos = 0;

		try {
			int flags = ByteUtils.readUnsignedByte(b, pos);
			this.flags = flags;

			pos++;
			len--;
			// Flag bit 0 selects a two-byte heart rate over a one-byte one; e.g. the packet 0x00
			// 0x48 is two bytes long and gives heart rate 0x48 = 72.
			if ((flags & (1<<0)) != 0) {
				// HR is uint16
				if (len < 2) {
					throw new RuntimeException("(C2) Bad length");
				}
				heartRate = ByteUtils.readUnsignedShort(b, pos);
				pos += 2;
				len -= 2;
			} else {
				// HR is uint8
				if (len < 1) {
					throw new RuntimeException("(C1) Bad length");
				}
				heartRate = ByteUtils.readUnsignedByte(b, pos);
				pos += 1;
				len -= 1;
			}

			// EE present
			if ((flags & (1<<3)) != 0) {
				if (len < 2) {
					throw new RuntimeException("(C3) Bad length");
				}
				energyExpended = ByteUtils.readUnsignedShort(b, pos);
				pos += 2;
				len -= 2;
			}

			if ((flags & (1<<4)) != 0) {
				if (len < 2) {
					throw new RuntimeException("(RRI) Bad length");
				}
				int n = parseRrIntervals(b, pos);
				pos += n;
			}

		} catch (Exception ex) {
			// Any failure makes the result 0, which parse treats as no data.
			pos = 0;
		}

		return pos;
	}

	private int parseRrIntervals(byte[] b, int pos) {

		float[] rrIntervals;
		int n = 0;
		int len;

		// Don't throw exception when parsing RR interval data.
		if (b != null && (len = b.length - pos) >= 2) {

			// Each remaining byte pair is one interval and an odd trailing byte is ignored: five
			// remaining bytes give two intervals and 4 consumed bytes.
			rrIntervals = new float[len / 2];
			for (int i = 0; i < rrIntervals.length; i++) {

				// Raw values are in 1/1024 s, so raw 512 becomes 0.5 s.
				rrIntervals[n] = ByteUtils.readUnsignedShort(b, pos);
				// 1/1024 sec, 
				rrIntervals[n] *= 1F/1024;

				n++;
				pos += 2;
			}

		} else {
			rrIntervals = null;
		}

		this.rrIntervals = rrIntervals;

		return rrIntervals != null ? rrIntervals.length * 2 : 0;
	}
	
	/**
	 * Parse HR measurement data, possibly returns <code>null</code> if parsing failed.
	 */
	public static HeartRateData parse(byte[] b, int controlStatus, long tm) {

		HeartRateData data;

		try {
			data = new HeartRateData();
			if (data.parseData(b, controlStatus, tm) == 0) {
				data = null;
			}
		} catch (Exception ex) {
			data = null;
		}

		return data;
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{");
		b.append("flags=0x").append( Integer.toHexString(flags) );
		b.append(", ");
		b.append("heartRate=").append(heartRate);
		b.append(", ");
		b.append("energyExp=").append(energyExpended);
		b.append(", ");
		b.append("RR-Interval=").append( Arrays.toString(rrIntervals) );
		b.append("}");
		return b.toString();
	}
}
