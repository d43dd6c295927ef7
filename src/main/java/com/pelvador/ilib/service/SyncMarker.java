/*
 * Carries an upload time, an anchor time and a type read from JSON, where -1 in each field means
 * unset.
 */
package com.pelvador.ilib.service;

import org.json.JSONObject;

public class SyncMarker {
	public long timeUpload; // Upload time
	public long timeAnchor; // Anchor time

	public int type;
	
	public SyncMarker() {
		type = -1;
		timeUpload = timeAnchor = -1;
	}
	
	public static SyncMarker fromJson(JSONObject json) {
		try {
			final SyncMarker m = new SyncMarker();
			m.timeUpload = json.getLong("time_upload");
			m.timeAnchor = json.getLong("time_anchor");
			m.type = json.getInt("type");
			
			return m;
			
		} catch (Exception e) {
			// A missing or unconvertible key, or a null json, returns null and never a partly
			// filled marker.
			return null;
		}
	}
	
}
