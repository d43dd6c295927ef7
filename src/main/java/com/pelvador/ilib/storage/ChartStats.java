/*
 * Public mutable holder for aggregate values of one chart series.
 */
package com.pelvador.ilib.storage;

public class ChartStats {
	public long average;
	public long count;
	public long maxValue;
	public long minValue;
	public long sumValue;

	public ChartStats() {
	}
}
