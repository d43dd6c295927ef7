/*
 * Holds one decoded cycling measurement and decodes it from a raw byte array. parse reads a fixed
 * four-byte head of flags, speed and cadence, then reads the optional stride length and total
 * distance that the flag bits announce, and stores -1.0 for any optional field that is absent.
 * equals, hashCode and toString cover only the parsed readings, and clone gives an independent
 * copy because every field is a primitive.
 */
package com.pelvador.bluetooth.le.profile.cycling;

import com.pelvador.bluetooth.le.ByteUtils;

/**
 * Cycling raw data model.
 */
public class CyclingData implements Cloneable {
	
	private static final String TAG = CyclingData.class.getSimpleName();

	/**
	 * Bit 0x01 announces a stride length field and bit 0x02 a total distance field; parse sets
	 * this before testing either bit.
	 */
	private int flags;
	private float speed;
	private int cadence;
	/**
	 * -1.0 marks that the last parsed packet had no stride length; totalDistance uses the same
	 * marker.
	 */
	private float strideLength = -1.0F;
	private float totalDistance = -1.0F;
	protected long timestamp;
	
	private int sensorLocation;

	public int getCadence() {
		return cadence;
	}
	
	public float getSpeed() {
		return speed;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public float getTotalDistance() {
		return totalDistance;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override public boolean equals(Object other) {
		
		if (this == other)
			return true;
		
		if (! (other instanceof CyclingData))
			return false;
		
		CyclingData that = (CyclingData) other;
		// timestamp and sensorLocation are not compared, so two samples with the same readings
		// taken at different times are equal.
		return 
				this.flags == that.flags && 
				this.speed == that.speed && 
				this.cadence == that.cadence && 
				this.strideLength == that.strideLength &&
				this.totalDistance == that.totalDistance;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override public int hashCode() {
		// Floats are truncated to int, so speeds 2.3 and 2.9 hash alike; equal fields always give
		// equal hashes, so this matches equals.
		int hash = 31 + this.flags;
		hash = hash * 31 + (int)this.speed;
		hash = hash * 31 + this.cadence;
		hash = hash * 31 + (int)this.strideLength;
		hash = hash * 31 + (int)this.totalDistance;
		return hash;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override public CyclingData clone() {
		try {
			return (CyclingData) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached in practice because the class implements Cloneable.
			return null;
		}
	}

	protected boolean hasFlag(int f) {
		return (flags & f) == f;
	}
	
	public boolean hasStrideLength() {
		return hasFlag(0x01);
	}
	
	public boolean hasTotalDistance() {
		return hasFlag(0x02);
	}
	
	public boolean isCumulative() {
		return false;
	}
	
	/**
	 * Parse first segment of measurement data.
	 */
	public int parse(byte[] b) {
		
		if (b == null || b.length < 4) {
			throw new RuntimeException("Bad length");
		}
		
		int pos = 0;
		this.flags = ByteUtils.readUnsignedByte(b, pos);
		
		++pos;
		// Speed is read as uint16 in 1/256 units, e.g. raw 512 gives 2.0.
		speed = ByteUtils.readUnsignedShort(b, pos) / 256F;
		
		pos += 2;
		cadence = ByteUtils.readUnsignedByte(b, pos);
		
		++pos;
		if (hasStrideLength()) {
			strideLength = ByteUtils.readUnsignedShort(b, pos) / 100F;
			pos += 2;
		}
		else {
			strideLength = -1.0F;
		}
		
		// uint32
		if (hasTotalDistance()) {
			totalDistance = ByteUtils.readUnsignedInt(b, pos) / 10F;
			pos += 4;
		}
		else {
			totalDistance = -1.0F;
		}
		
		// Returns the number of bytes consumed: flags 0x03 give 4 + 2 + 4 = 10.
		return pos;
	}

	/**
	 * Set the sensor location in value.
	 * 
	 * @param value sensor location abstract value
	 */
	public void setSensorLocation(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 0x0f) {
			value = 0x0f;
		}
		
		sensorLocation = value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		sb.append("flags=0x").append( Integer.toHexString(flags) );
		sb.append(", ");
		sb.append("speed=").append(speed);
		sb.append(", ");
		sb.append("cadence=").append(cadence);
		sb.append(", ");
		sb.append("strideLength=").append(strideLength);
		sb.append(", ");
		sb.append("totalDistance=").append(totalDistance);

		sb.append("}");
		return sb.toString();
	}
}
