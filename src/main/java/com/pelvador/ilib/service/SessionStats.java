package com.pelvador.ilib.service;

/**
 * Holds a time span, a count and last time starting at -1, and a total.
 */
class SessionStats {
	long startTime = 0;
	long endTime = 0;
	int count = -1;
	long lastTime = -1;
	double total = 0;
}
