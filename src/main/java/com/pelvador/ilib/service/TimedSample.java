/*
 * Base for samples such as MotionSample; it carries one timestamp that starts at 0.
 */
package com.pelvador.ilib.service;

class TimedSample {
	long timestamp = 0;
}
