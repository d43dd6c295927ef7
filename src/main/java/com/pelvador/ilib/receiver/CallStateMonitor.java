/*
 * Reports phone call transitions to a CallStateListener by combining telephony call-state
 * callbacks with the outgoing-call broadcast. The broadcast stores the dialed number in lastNumber
 * before the line goes off-hook. The state listener compares each new state with the previous one
 * to tell incoming, answered, missed, ended and outgoing calls apart. register starts both sources
 * and unregister stops them.
 */
package com.pelvador.ilib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateMonitor {

	Context context;
	
	private CallStateListener listener;
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		boolean incomingCall;
		// Starts as idle. A repeated state is ignored, so each transition is reported only once.
		int lastState = TelephonyManager.CALL_STATE_IDLE;
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (lastState == state)
				return;
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				incomingCall = true;
				lastNumber = incomingNumber;
				listener.onCallStarted(incomingNumber, true);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Off-hook straight after ringing means the incoming call was answered. Off-hook
				// from idle is an outgoing call, reported with the number captured by
				// outgoingCallReceiver.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					listener.onCallStarted(lastNumber, false);
				} else {
					incomingCall = false;
					listener.onOutgoingCall(lastNumber);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Trace: ringing then idle reports a missed call. Ringing, off-hook, idle reports
				// onCallEnded. Idle, off-hook, idle clears incomingCall at off-hook and then
				// reports onIdle.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					listener.onMissedCall(lastNumber);
				} else  if (incomingCall){
					listener.onCallEnded();
				} else {
					listener.onIdle();
				}
				break;
			}
			lastState = state;
		}
		
	};
	
	private BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
				String calleeNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
				lastNumber = calleeNumber;
			}			
		}
		
	};
	
	private String lastNumber;
	private boolean registered;
	
	public static abstract class CallStateListener {
		
		public abstract void onCallStarted(String calleeNumber, boolean isRinging);
		
		public abstract void onMissedCall(String callerNumber);
		
		public abstract void onCallEnded();

		public abstract void onOutgoingCall(String number);

		public abstract void onIdle();
		
	}

	public CallStateMonitor(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public void register(CallStateListener listener) {
		if (registered)
			return;
		// Nothing is registered for a null listener, because every callback calls the listener
		// without checking for null.
		if (listener != null) {
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
					phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			context.registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
			this.listener = listener;
			registered = true;
		}
	}

	public void unregister() {
		if (!registered)
			return;
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
				phoneStateListener, PhoneStateListener.LISTEN_NONE);
		context.unregisterReceiver(outgoingCallReceiver);
		registered = false;
	}
	
}
