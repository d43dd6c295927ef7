/*
 * Listens to the accelerometer while the fragment is resumed and turns a burst of strong shakes
 * into a refresh of the pals list child fragment; a tap on the root view does the same.
 * startRefresh checks the network, sets isLoading, shows the progress view and creates or reloads
 * the list. onListReady clears isLoading once the list reports back. The back key is handled by
 * the root view's key listener, which leaves the host activity's back stack after a short delay.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.util.CommonUtils;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.widget.MessageDialog;

public class ShakeStepFragment extends Fragment implements SensorListener,PalsListFragment.ListReadyListener,PalsAccountDialog.CommandResultListener {
	private static final String TAG = ShakeStepFragment.class.getSimpleName();

	private View rootView;
	private ViewGroup contentContainer;
	
	/**
	 * lastPulseTime is the last strong sample, lastSampleTime is the last sample taken into
	 * account, and lastShakeTime is the last refresh started by a shake, all in wall-clock
	 * milliseconds.
	 */
	private long lastPulseTime;
	private long lastSampleTime;
	private long lastShakeTime;
	/**
	 * With these at -1 and lastSampleTime at 0, the first sample's time gap equals the whole clock
	 * value, so its computed speed is close to zero.
	 */
	private float lastX = -1.0f,lastY = -1.0f, lastZ = -1.0f;
	private int shakeCount = 0;
	
	private boolean isLoading = false;
	
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				exitWithDelay();
				return true;
			}
			return false;
		}
	};
	
	/**
	 * The host must be FriendManagementActivity; the cast throws for any other activity.
	 */
	private void finishHost() {
		((FriendManagementActivity)getActivity()).popBackStack();
	}
	
	public static ShakeStepFragment newInstance() {
		ShakeStepFragment fragment = new ShakeStepFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	private void exitWithDelay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finishHost();
			}
		}, 200);
		// Swapping in a listener that consumes every key stops further back presses from queueing
		// more pops during the 200 ms wait.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				return true;
			}
		});
	}
	
	public void startRefresh() {
		boolean connected = CommonUtils.isNetworkConnected(getActivity());
		// With no network, the notice dialog is shown once (the tag lookup prevents duplicates)
		// and no loading state is set.
		if (!connected) {
			FragmentManager fragmentManager = getChildFragmentManager();
			String tag = "DIALOG_MESSAGE";
			MessageDialog dialog = (MessageDialog) fragmentManager.findFragmentByTag(tag);
			if (dialog == null) {
				dialog = MessageDialog.newInstance(0, R.drawable.notice_error,
						getString(R.string.label_notice),getActivity().getString(R.string.label_alert_network_disconnect),getString(android.R.string.ok),null);
				dialog.show(fragmentManager, tag);
			}
			return;
		}
		
		// isLoading blocks a second request until onListReady clears it; shakes are also ignored
		// while it is set.
		if (isLoading) return;
		
		ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.no_friend_container);
		layout.setVisibility(View.GONE);		

		DeviceUtils.vibrate2(getActivity(),1000);
		isLoading = true;
		
		layout = (ViewGroup)rootView.findViewById(R.id.progress_container);
		layout.setVisibility(View.VISIBLE);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		// The list fragment is created on the first refresh and reused after that through
		// reloadPals.
		PalsListFragment fragment = (PalsListFragment) fragmentManager.findFragmentById(R.id.pals_list_layout);
		if (fragment==null) {
			fragment = PalsListFragment.newInstance();
			trans.replace(R.id.pals_list_layout, fragment);
			trans.commit();
		} else {
			fragment.reloadPals();
		}
	}
	
	@Override
	public void onListReady(ListView listView) {
		isLoading = false;
		ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.no_friend_container);
		int count = listView.getCount();
		// The empty-list notice shows only when the finished list has no rows.
		layout.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
		
		boolean connected = CommonUtils.isNetworkConnected(getActivity());
		if (!connected) {
			FragmentManager fragmentManager = getChildFragmentManager();
			String tag = "DIALOG_MESSAGE";
			MessageDialog dialog = (MessageDialog) fragmentManager.findFragmentByTag(tag);
			if (dialog == null) {
				dialog = MessageDialog.newInstance(0, R.drawable.notice_error,
						getString(R.string.label_notice),getActivity().getString(R.string.label_alert_network_disconnect),getString(android.R.string.ok),null);
				dialog.show(fragmentManager, tag);
			}
		}
	}
	
	public ShakeStepFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		getArguments();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.log(TAG,"onCreateOptionsMenu");
		MenuItem item = menu.findItem(R.id.ilife_search);
		if (item!=null) {
			item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finishHost();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.frag_fpals_shake, container, false);

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRefresh();
			}
		});

		contentContainer = (ViewGroup) (rootView);
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		((FriendManagementActivity)getActivity()).setTitleMode(true, getString(R.string.fitness_pals_venue));

		SensorManager sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorMgr.registerListener(this, 
				SensorManager.SENSOR_ACCELEROMETER, 
				SensorManager.SENSOR_DELAY_FASTEST);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The key listener is attached only after a 300 ms delay, so a key pressed within
				// that window is not handled by this fragment.
				rootView.setOnKeyListener(keyListener);
			}
		},300);
	}

	public void onPause() {
		super.onPause();
		SensorManager sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Registering here and in onResume means sampling runs only while the fragment is resumed.
		sensorMgr.unregisterListener(this);
		rootView.setOnKeyListener(null);
	}

	// SensorListener Methods
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		if (sensor==SensorManager.SENSOR_ACCELEROMETER) {
			if (isLoading) {
				return;
			}
			long now = System.currentTimeMillis();
			// More than 500 ms since the last strong sample resets the count, so the four pulses
			// must come close together.
			if (now - lastPulseTime>500) {
				shakeCount = 0;
			}
			if (now - lastSampleTime > 100) {
				// This compares the sum of the three axes with the previous sum, not each axis on
				// its own. Example: a gap of 120 ms and a change of 7 give 7 / 120 * 10000, about
				// 583, which is above 500, so the sample counts as a pulse.
				float sum = Math.abs(values[0] + values[1] + values[2] - lastX - lastY - lastZ);
				float speed = sum / (now - lastSampleTime) * 10000;
				if (speed > 500) {
					shakeCount++;
					// A refresh needs at least four pulses and more than 1000 ms since the last
					// refresh started by a shake.
					if (shakeCount>=4 && now - lastShakeTime > 1000) {
						lastShakeTime = now;
						shakeCount = 0;
						startRefresh();
					}
					lastPulseTime = now;
				}
				lastSampleTime = now;
				lastX = values[0];
				lastY = values[1];
				lastZ = values[2];
			}
		}
	}
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	public void onCommandResult(int command, int result, Object data) {
	}
}
