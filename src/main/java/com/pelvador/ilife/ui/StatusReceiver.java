/*
 * Forwards the int "status" extra of broadcasts whose action equals ACTION to the listener given
 * at construction; other actions are ignored.
 */
package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Receiver wrapper for status updates.
 */
public class StatusReceiver extends BroadcastReceiver
{
	public static final String	TAG			= StatusReceiver.class.getSimpleName();
	public static final String	ACTION		= StatusReceiver.class.getName() + ".ACTION_RECEIVER";
	
	private StatusListener		listener	= null;
	
	public interface StatusListener
	{
		public abstract void onStatus(int status);
	}
	
	public StatusReceiver(StatusListener listener)
	{
		super();
		this.listener = listener;
	}
	
	/* Override of BroadcastReceiver */
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(ACTION))
		{
			// When the extras are present but lack "status", the value read is 0; with a null
			// listener the broadcast is dropped.
			int status = intent.getExtras().getInt("status");
			if (listener != null)
			{
				listener.onStatus(status);
			}
		}
	}
}
