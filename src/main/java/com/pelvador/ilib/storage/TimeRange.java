/*
 * Holds a start and an end value plus a marker that only same-package code and subclasses can read
 * or set. The no-argument constructor leaves all three at zero.
 */
package com.pelvador.ilib.storage;

public class TimeRange {
	private long start;
	private long end;
	private long marker;
	
	protected TimeRange() {
		// Empty
	}
	
	public TimeRange(long start, long end) {
		setStart(start);
		setEnd(end);
	}
	
	protected long getMarker() {
		return marker;
	}
	
	public long getStart() {
		return start;
	}
	
	public long getEnd() {
		return end;
	}
	
	protected void setMarker(long value) {
		marker = value;
	}

	public void setStart(long start) {
		this.start = start;
	}
	
	public void setEnd(long end) {
		this.end = end;
	}
}
