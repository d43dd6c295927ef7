/*
 * One timed three-axis reading with a step count, status and flags.
 */
package com.pelvador.ilib.service;

class MotionSample extends TimedSample {
	float valueX;
	float valueY;
	float valueZ;
	int stepCount;
	int status;
	int flags;
}
