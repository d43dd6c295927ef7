package com.pelvador.ilib.service;

import android.os.Message;

import app.util.CallbackRegistry;

/**
 * SensorService's registry of measure state listeners.
 */
class MeasureCallbacks extends CallbackRegistry<MeasureState.Listener> {

	void notifyState(MeasureState state) {
		broadcast(1, 0, 0, state);
	}

	@Override
	protected boolean dispatchMessage(MeasureState.Listener l, Message msg) {
		l.onMeasureStateChanged((MeasureState) msg.obj);
		return true;
	}
}
