/*
 * A TimedSample that also carries an int count.
 */
package com.pelvador.ilib.service;

class ExtendedCallback extends TimedSample {
	int count;
}
