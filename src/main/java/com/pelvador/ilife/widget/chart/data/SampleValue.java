package com.pelvador.ilife.widget.chart.data;

/** One timed value of a chart series (e.g. a heart-rate sample). */
public interface SampleValue {

	int getFlags();

	double getTime();

	double getValue();
}
