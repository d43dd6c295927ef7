/*
 * Holds eight private settings fields, each set through a setter with no getter in this class.
 * Being Serializable, the object can be written out as a whole.
 */
package com.pelvador.ilib.service;

import java.io.Serializable;

class SettingsData implements Serializable {
	private long timestamp;
	private long offset;
	private int count;
	private short mode;
	private int level;
	private short flags;
	private short status;
	private short retries;

	/**
	 * Sets each field to zero through its setter, the same values Java would give by default.
	 */
	public SettingsData() {
		setTimestamp(0);
		setOffset(0);
		setCount(0);
		setMode((short) 0);
		setLevel(0);
		setFlags((short) 0);
		setStatus((short) 0);
		setRetries((short)0);
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public void setRetries(short retries) {
		this.retries = retries;
	}
}
