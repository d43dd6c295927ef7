/*
 * Describes a packet header with sender, sequence, monitor bits, flags, status and duration, and
 * converts it to and from JSON. When a sequence is negative, one is drawn from a counter shared by
 * all instances. The parse paths return null on any failure.
 */
package com.pelvador.ilib.service;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

public class PacketHeader {
	/**
	 * Read and advanced only inside the class lock in the constructor.
	 */
	private static long sequenceCounter = 0; 
	public long sender;
	public final long sequence;
	public final int monBits;
	public int flags;
	public int status;
	public int duration;

	private PacketHeader(long senderId, long seqId, int monBits, int flags, int status, int duration) {
		synchronized(PacketHeader.class) {
			if (seqId < 0) {
				// Example: reading JSON with "sequence": -1 takes the counter's current value, and
				// the counter moves up by one.
				seqId = sequenceCounter++;
			}
			this.sequence = seqId;			
		}
		this.sender = senderId;
		this.monBits = monBits;
		this.flags = flags;
		this.status = status;	
		// A negative duration is clamped to 0.
		if (duration <= 0) {
			duration = 0;
		}
		this.duration = duration;
	}

	public static PacketHeader parse(@Nullable  String itemName, @NonNull String text) {
		try {
			return fromJson(itemName, new JSONObject(text));
		} catch (Exception e) {			
		}
		// Malformed text or any missing key ends here with null.
		return null;
	}

	public static PacketHeader fromJson(@Nullable String itemName, @NonNull JSONObject json) {
		try {
			JSONObject item = json;
			// With an itemName, the fields are read from the nested object under that key.
			if (!TextUtils.isEmpty(itemName)) {
				item = json.getJSONObject(itemName);
			}
			long senderId = item.getLong("sender");
			long seqId = item.getLong("sequence");
			int monitor = item.getInt("monBits");
			int flags = item.getInt("flags");
			int status = item.getInt("status");
			int duration = item.getInt("duration");
			return new PacketHeader(senderId,  seqId, monitor, flags, status, duration);
		} catch (Exception e) {			
		}
		return null;
	}

	public static PacketHeader create(long senderId, long sequence, int monBits, int flags, int status) {
		if (sequence < 0) {
			throw new IllegalArgumentException("seqId should be >= 0");
		}
		
		// Always sets bit 0x10000 and a zero duration; negative sequences are refused, so this
		// path never draws from the counter.
		flags |= 0x10000;
		return new PacketHeader(senderId, sequence, monBits, flags, status, 0);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "{sender=%d, sequence=%d, monBits=0x%x, flags=0x%x, status=%d, duration=%d}", sender, sequence, monBits, flags, status, duration);
	}

	public JSONObject toJson(@Nullable String itemName, @Nullable JSONObject container) {
		if (container == null) {
			container = new JSONObject();
		}
		try {
			JSONObject json = container;
			if (!TextUtils.isEmpty(itemName)) {
				json = new JSONObject();
				// The returned object wraps container under itemName, while the fields below are
				// still written into container itself.
				json.put(itemName, container);
			}
			container.put("sender", sender);
			container.put("sequence", sequence);
			container.put("monBits", monBits);
			container.put("flags", flags);
			container.put("status", status);
			container.put("duration", duration);
			return json;
		} catch (Exception e) {			
		}
		return null;
	}
}
