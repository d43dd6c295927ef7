/*
 * Holds a start and end time, both 0 at first, and a value that starts at -1.
 */
package com.pelvador.ilib.service;

class PositionSnapshot {
	long startTime = 0;
	long endTime = 0;
	double value = -1; 
}
