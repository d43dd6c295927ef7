/*
 * Declares a package-private callback that receives one ApiRequest.
 */
package com.pelvador.ilib.net.v2;

interface RequestSentListener
{
	void onRequestSent(ApiRequest request);
}
