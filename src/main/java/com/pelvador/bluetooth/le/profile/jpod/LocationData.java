/*
 * Holds a sensor's mounting location code, three pairs of signed 16-bit deltas printed as X, Y and
 * Z, and a flags word; parse fills them from a byte array.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.ByteUtils;

public class LocationData
{
	public int flags;
	public int location;
	public final int[][]deltas;

	public LocationData()
	{
		deltas = new int[3][];
		deltas[0] = new int[2];
		deltas[1] = new int[2];
		deltas[2] = new int[2];
	}

	/**
	 * Clones each delta pair, so changing the copy's deltas leaves the source's arrays untouched.
	 */
	public LocationData(LocationData d)
	{
		this.flags = d.flags;
		this.location = d.location;
		this.deltas = new int[3][];
		this.deltas[0] = d.deltas[0].clone();
		this.deltas[1] = d.deltas[1].clone();
		this.deltas[2] = d.deltas[2].clone();
	}

	public static final String locationName(int location)
	{
		// Any code other than 1 to 4, including 0, falls through to "UNKNOWN".
		switch (location) {
		case 1: return "ON SHOE";
		case 2: return "IN SHOE";
		case 3: return "BODY";
		case 4: return "INDOOR BIKE";
		}
		return "UNKNOWN";
	}

	boolean parse(byte[] b)
	{
		// Needs 17 bytes; byte 0 is skipped. A null or shorter array returns false and leaves
		// every field unchanged.
		if (b == null || b.length < 17)
			return false;
		location = ByteUtils.readUnsignedShort(b, 1);
		deltas[0][0] = ByteUtils.readShort(b, 3);
		deltas[0][1] = ByteUtils.readShort(b, 5);
		deltas[1][0] = ByteUtils.readShort(b, 7);
		deltas[1][1] = ByteUtils.readShort(b, 9);
		deltas[2][0] = ByteUtils.readShort(b, 11);
		deltas[2][1] = ByteUtils.readShort(b, 13);
		flags = ByteUtils.readUnsignedShort(b, 15);
		return true;
	}

	@Override
	public String toString()
	{
		return "Location = " + locationName(location) + "(" + location + ")" +
			", dX=[" + deltas[0][0] + "," + deltas[0][1] + "], " +
			"dY=[" + deltas[1][0] + "," + deltas[1][1] + "], " +
			"dZ=[" + deltas[2][0] + "," + deltas[2][1] + "], " +
			"Flags=0x" + Integer.toHexString(flags);
	}
}
