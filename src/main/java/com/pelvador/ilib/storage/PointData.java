/*
 * Mutable holder for one chart point: chart type, X and Y values, plus a pointX that has a
 * package-private setter and no getter.
 */
package com.pelvador.ilib.storage;

public class PointData {
	private long pointX;
	private long chartType;
	private long xValue;
	private long yValue;

	public PointData() {
	}

	public long getChartType() {
		return chartType;
	}

	public long getXValue() {
		return xValue;
	}

	public long getYValue() {
		return yValue;
	}

	public void setChartType(long value) {
		chartType = value;
	}

	void setPointX(long value) {
		pointX = value;
	}

	public void setXValue(long value) {
		xValue = value;
	}

	public void setYValue(long value) {
		yValue = value;
	}
}
