/*
 * Holds public sync fields; ids, times and levels start at -1, timeOffset at -9999, and the sums
 * at 0.
 */
package com.pelvador.ilib.service;

public class SyncState {
	public long startId = -1;
	public long endId = -1;
	public long timeOffset = -9999;
	public short type = -1;
	public short mode = -1;
	public short level = -1;
	public long count = 0;
	public long startTime = -1;
	public long endTime = -1;
	public long value = 0;
	public long total = 0;

	SyncState() {
	}
}
