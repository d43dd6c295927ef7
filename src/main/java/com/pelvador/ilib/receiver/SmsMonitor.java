/*
 * Listens for incoming SMS broadcasts while registered and passes each message's sender and full
 * text to an SmsListener. register adds the receiver only for a non-null listener and only once;
 * unregister removes it.
 */
package com.pelvador.ilib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsMonitor {

	Context context;

	private SmsListener listener;
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;
				String sender = null;
				StringBuilder builder = new StringBuilder();
				// A long message arrives as several PDUs. Their bodies are joined in order, and
				// the sender is taken from the first PDU that has one.
				Object data[] = (Object[]) bundle.get("pdus");
				for (int i = 0; i < data.length; i++) {
					SmsMessage sms = SmsMessage.createFromPdu((byte[]) data[i]);
					if (sender == null)
						sender = sms.getDisplayOriginatingAddress();
					String content = sms.getDisplayMessageBody();
					if (content != null)
						builder.append(content);
				}
				// Nothing is reported when no PDU yields a sender address, which includes an empty
				// PDU array.
				if (sender != null)
					listener.onSmsReceived(sender, builder.toString());
			}
		}

	};

	private boolean registered;

	public static abstract class SmsListener {

		public abstract void onSmsReceived(String senderNumber, String message);

	}

	public SmsMonitor(Context context) {
		this.context = context.getApplicationContext();
	}

	public void register(SmsListener listener) {
		if (registered)
			return;
		if (listener != null) {
			context.registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
			this.listener = listener;
			registered = true;
		}
	}

	public void unregister() {
		if (!registered)
			return;
		context.unregisterReceiver(smsReceiver);
		registered = false;
	}

}
