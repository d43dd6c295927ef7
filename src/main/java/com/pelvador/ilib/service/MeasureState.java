package com.pelvador.ilib.service;

/**
 * The watch's measuring state as the measure controller keeps it.
 */
public class MeasureState {

	/** Listener of measure state changes (SensorService.addMeasureListener). */
	public interface Listener {
		void onMeasureStateChanged(MeasureState state);
	}

	private int mode;

	MeasureState(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
