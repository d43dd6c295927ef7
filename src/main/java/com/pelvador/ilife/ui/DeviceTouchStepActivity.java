/*
 * Hosts the device touch setup step. On creation it binds to SensorService without auto-creating
 * it, and once the binder arrives it switches the service into UI config mode; onDestroy switches
 * the mode back off and unbinds. The step's UI is a DeviceTouchStepFragment, created once with the
 * CANCEL extra and placed in R.id.root. Activity results are forwarded to every attached fragment.
 * sendSetupDone finishes with RESULT_OK and broadcasts the setup-wizard-done action locally.
 */
package com.pelvador.ilife.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;

import java.util.List;

public class DeviceTouchStepActivity extends FragmentActivity
{
	private static final String TAG = DeviceTouchStepActivity.class.getSimpleName();

	private SensorService sensorService;
	private boolean cancel = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to SensorService, cast the IBinder and get the
			// SensorService instance
			SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
			sensorService = binder.getService();
			// UI config mode starts only when the connection completes, not when bindService is
			// called.
			sensorService.setUiConfigMode(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			sensorService = null;
		}
	};

	/**
	 * Bind SensorService
	 */
	private void bindSensorService()
	{
		Intent intent = new Intent(getApplicationContext(), SensorService.class);
		// Flag 0 does not create the service, so if SensorService is not already running,
		// onServiceConnected is not called and sensorService stays null.
		getApplicationContext().bindService(intent, serviceConnection, 0);
	}

	/**
	 * Unbind SensorService
	 */
	private void unbindSensorService()
	{
		getApplicationContext().unbindService(serviceConnection);
	}
	
	public void sendSetupDone()
	{
		// The result is set before finish so the caller sees RESULT_OK; the broadcast below still
		// goes out because finish does not stop this method.
		this.setResult(RESULT_OK);
		finish();

		Intent intent = new Intent("com.pelvador.ilife.ACTION_SETUPWIZARD_DONE");
		Bundle extras = new Bundle();
		intent.putExtra("RESULT", RESULT_OK);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		if (fragments != null)
		{
			for (Fragment f : fragments)
			{
				// Each fragment is called in its own try block, so an exception in one fragment is
				// swallowed and the remaining fragments still receive the result.
				try
				{
					f.onActivityResult(requestCode, resultCode, data);
				}
				catch (Exception ex)
				{
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back presses are consumed with no action, so the user cannot leave this step with the back
	 * key.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		bindSensorService();

		setContentView(R.layout.activity_fragment_container);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
			cancel = extras.getBoolean("CANCEL", false);

		// Restore Fragment
		FragmentManager fm = getSupportFragmentManager();

		// A fragment already in R.id.root means the system restored it after recreation; adding
		// one only when the container is empty avoids a second copy.
		if(fm.findFragmentById(R.id.root) == null)
		{
			DeviceTouchStepFragment f = DeviceTouchStepFragment.newInstance(cancel);

			// Replace Fragment
			fm.beginTransaction().replace(R.id.root, f).commit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// sensorService is null if the service never connected, and in that case UI config mode
		// was never turned on.
		if (sensorService != null)
			sensorService.setUiConfigMode(false);

		unbindSensorService();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
