package com.pelvador.ilib.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.ilife.R;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.receiver.PhoneEventDetecter.Event;

import java.util.HashMap;
import java.util.Map;

class PhoneEventNotifier {
	/**
	 * NotifyItem holds the information needed to present a notification.
	 */
	static class NotifyItem {
		/** Original phone event. */
		public final Event event;
		/** Mapped event ID. */
		public final int eventId;
		/** Notification rule flags. */
		public final int rootEvent;
		/** Monitor bits for matching. */
		public final int monitorBits;
		/** Built notification text. */
		public final String text;

		NotifyItem(Event event, int eventId, int rootEventId, int monitorBits, String text) {
			this.event = event;
			this.eventId = eventId;
			this.rootEvent = rootEventId;
			this.monitorBits = monitorBits;
			this.text = text;
		}
	}

	/**
	 * Data for rate-limit tracking (only for VoIP / IM).
	 */
	private static class RateLimiter {
		/**
		 * Suppresses a repeat only when both the key matches and less than interval has passed; a
		 * new key always passes.
		 */
		final long interval; // Minimum interval in milliseconds
		long lastTime;
		long lastKey;

		RateLimiter(int intervalMs) {
			interval = intervalMs;
		}

		boolean allow(long currentTime, long newKey) {
			if (currentTime - lastTime < interval && lastKey == newKey) {
				return false;
			}
			return true;
		}
	}

	private static Map<String, RateLimiter> rateLimiters = new HashMap<String, RateLimiter>();

	/**
	 * Columns: event type, state (-1 any), subType (-1 any), required monitor bit, packet event
	 * id, root event flags. The first matching row wins, so row order matters.
	 */
	private static final int[][] notifyRules = {
		/*
		 * Phone Call
		 */
		{ 1, 0, -1, 1, 1, 0xC2 },
		{ 1, 3, -1, 1, 1, 0 },
		{ 2, 0, -1, 4, 2, 0 },

		/*
		 * Notification
		 */
		{ 100, 0, -1, 2, 13, 0 },

		{ 102, -1, -1, 8, 4, 0 },
		{ 103, 0, 0x3E9, 0x80, 7, 0 },
		{ 103, 0, 0x3EB, 0x10, 8, 0 },
		{ 103, 0, 0x3EA, 0x100, 12, 0 },
		{ 103, 0, 0x3ED, 0x20, 11, 0 },
		{ 103, 0, 0x3EC, 0x40, 14, 0 },
		{ 103, 0, 0x3EE, 0x400, 9, 0 },

		// IM Call address
		{ 104, -1, -1, 0x200, 15, 0 },
	};

	private final WatchSettings settings;

	public PhoneEventNotifier(WatchSettings settings) {
		this.settings = settings;
	}

	/**
	 * For calls the text is the name, else the address, with control characters turned into
	 * spaces; an empty value becomes the no-caller-id string in states 0 to 3, otherwise a single
	 * space.
	 */
	private String buildText(Context context, Event event, int monBits) {
		String text = " ";
		if (event.category == 1) {
			// PhoneCall
			if (TextUtils.isEmpty(event.senderName)) {
				text = event.senderNumber;
			}
			else {
				text = event.senderName;
			}

			if (TextUtils.isEmpty(text)) {
				if (event.event == 0 || event.event == 3 || event.event == 1
						|| event.event == 2) {
					text = context.getString(R.string.no_caller_id);
				} else {
					text = " ";
				}
			} else {
                text = text.replaceAll("\\p{C}", " ");
            }
		} else {
			// Parts are appended in this order, name or address, title, text, subText, joined by
			// ':' and skipping empty ones.
			int[] monConst = { 0x4, 0x2, 0x8, 0x10 };
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < monConst.length; i++) {
				int value = monBits & monConst[i];
				if (value == 0)
					continue;

				String name = null;
				switch (value) {
				case 4:
					if (!TextUtils.isEmpty(event.senderName)) {
						name = event.senderName;
					} else if (!TextUtils.isEmpty(event.senderNumber)) {
						name = event.senderNumber;
					}
					break;

				case 2:
					name = event.title;
					break;

				case 8:
					name = event.subtitle;
					break;

				case 16:
					name = event.message;
					break;
				}

				if (TextUtils.isEmpty(name))
					continue;

				// -------------------------
				// Append message
				// -------------------------
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(name);
			}
			text = sb.toString().trim();

			// Fall back to the name or the address.
			if (text.isEmpty()) {
				if (!TextUtils.isEmpty(event.senderName)) {
					text = event.senderName;
				} else if (!TextUtils.isEmpty(event.senderNumber)) {
					text = event.senderNumber;
				}
			}
			// Line breaks and tabs become one space; other control characters are dropped.
			text = text.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\p{C}", "");
		}
		return text;
	}

	/**
	 * Check if notification should be sent (rate limiting for VoIP/IM).
	 * @param item
	 * @return true if notification should be sent
	 */
	public boolean shouldNotify(Context context, NotifyItem item) {
		final Event event = item.event;
		if (event == null) {
			return false;
		}
		boolean allowed = true;

		// Rate limit VoIP/IM events that come from other apps.
		if (event.packageName != null && !context.getPackageName().equals(event.packageName)) {
			if (event.category == 103 || event.category == 104) {
				// Rate limiting for VoIP and IM: interval 1500 ms and same text.
				long textId = -1;
				if (item.text != null) {
					textId = item.text.hashCode();
				}

				RateLimiter counter = rateLimiters.get(event.packageName);
				if (counter == null) {
					counter = new RateLimiter(1500);
					rateLimiters.put(event.packageName, counter);
				} else {
					allowed = counter.allow(event.time, textId);
				}
				counter.lastTime = event.time;
				counter.lastKey = textId;
			}
		}
		return allowed;
	}

	/**
	 * Returns null when notifications are off or no rule matches the event.
	 */
	public NotifyItem evaluate(Context context, Event event) {
		boolean enabled = settings.isNotificationsEnabled();
		final long featureBits = settings.getEnabledBits();
		if (!enabled) {
			return null;
		}

		long monBits = featureBits;

		// Some pkgNames might not enable the monBits and always send out even if the
		// setting is false.
		// To handle such cases, enable the monBits when invoked from this app.
		if (event.packageName != null && event.packageName.equalsIgnoreCase(context.getPackageName())) {
			// Forces the IM Call bit for this app's own events so rule 104 can still match.
			if ((monBits & 0x200) == 0x0) {
				monBits |= 0x200; // OR IM Call
			}
		}

		// -------------------------
		// Search notify rule
		// -------------------------
		int packetEvent = -1;
		int rootEvent = 0;
		int monitor = 0;
		String text = null;
		for (int i = 0; i < notifyRules.length; i++) {
			if (event.category != notifyRules[i][0])
				continue;
			if (notifyRules[i][1] != -1 && notifyRules[i][1] != event.event)
				continue;
			if (notifyRules[i][2] != -1 && notifyRules[i][2] != event.srcApp)
				continue;
			if ((notifyRules[i][3] & monBits) == 0x0)
				continue;
			packetEvent = notifyRules[i][4];
			rootEvent = notifyRules[i][5];
			// The rule bit is mapped through the settings before it selects which text fields to
			// build.
			monitor = settings.getMappedValue(notifyRules[i][3]);
			text = buildText(context, event, monitor);
			break;
		}

		// Events posted by this app itself.
		if (packetEvent != -1 && context.getPackageName().equals(event.packageName)) {
			// Remove the app prefix from the beginning of the text.
			if (text != null && text.startsWith("i-gotU Life:")) {
				// 12 is the length of the "i-gotU Life:" prefix.
				text = text.substring(12).trim();
			}
			// Any matched event from this app is sent with packet event 10, whatever the rule
			// said.
			packetEvent = 10;
		}

		if (packetEvent == -1) {
			return null;
		}
		return new NotifyItem(event, packetEvent, rootEvent, monitor, text);
	}
}
