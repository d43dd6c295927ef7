package com.pelvador.ilib.service;

/**
 * Keeps the measure mode the watch reports and tells SensorService's measure listeners when it
 * changes.
 */
class MeasureController {
	private final MeasureCallbacks callbacks;
	private MeasureState state;

	MeasureController(MeasureCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	MeasureState getMeasureState() {
		return state;
	}

	void setMode(int mode) {
		if (state == null || state.getMode() != mode) {
			state = new MeasureState(mode);
			callbacks.notifyState(state);
		}
	}
}
