package com.pelvador.ilib.service;

/**
 * What runs the watch's measure (a GPS workout session) and tells its state.
 */
interface MeasureController {
	MeasureState getMeasureState();
}
