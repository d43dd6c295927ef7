/*
 * Receives the push broadcast, takes the PushMessage parcelled under "gcm-content" and hands it to
 * PalsHelper.handlePushMessage; other actions are ignored, and warmUp and coolDown do nothing.
 */
package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvador.ilib.gcm.PushMessage;
import com.pelvador.ilife.ui.pals.PalsHelper;

public class PushMessageReceiver extends BroadcastReceiver {
	private static final String logTag = PushMessageReceiver.class.getSimpleName();
	
	public static void warmUp(Context context)
	{
	}
	
	public static void coolDown(Context context)
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.pelvador.gcm.ACTION_RECV_MESSAGE".equals(action)) {
            PushMessage message = intent.getParcelableExtra("gcm-content");
			PalsHelper.handlePushMessage(context, message);
        }
	}
}
