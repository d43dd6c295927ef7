/*
 * Receives a list of JPod records together with the BleDevice they belong to.
 */
package com.pelvador.ilib.service;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.jpod.JPodRecord;

import java.util.List;

public interface RecordListener {
	void onRecords(List<JPodRecord> list, BleDevice device);
}
