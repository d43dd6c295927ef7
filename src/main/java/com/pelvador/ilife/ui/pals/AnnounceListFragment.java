/*
 * Shows a list of club announcements loaded in the background for a time value passed in the
 * fragment's arguments, and opens an item's web link when it is tapped. onCreate reads the time,
 * and onActivityCreated builds the adapter, the empty view and the click handling before starting
 * the first load. A load result passes through onResultLoaded, onListLoaded and updateList into
 * the adapter's setItems. onResume records the network state and registers both receivers, and
 * onPause unregisters them. onStreetViewUpdate reloads when the network comes back while resumed,
 * and onDestroy cancels a load still pending.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.CommonUtils;
import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

public class AnnounceListFragment extends ListFragment
		implements StreetViewReceiver.StreetViewListener
{
	private static final String TAG = AnnounceListFragment.class.getSimpleName();
	/**
	 * Sent as the first string parameter of every load; restored from saved state in preference to
	 * the arguments.
	 */
	private long timeMillis;
	private PushReceiver announceReceiver;
	private StreetViewReceiver connectivityReceiver;
	/**
	 * Last known network state, used by onStreetViewUpdate to react only when the state flips.
	 */
	private boolean connected;
	private AnnounceAdapter adapter;
	/**
	 * Pending load task, or null when none is running or after its own callback has run.
	 */
	private AnnounceLoadTask loadTask;

	/**
	 * Add empty view to the list
	 * @return empty view
	 */
	private View addEmptyView()
	{
		// The footer is inflated without a parent and then attached to the list view's parent, so
		// ListView can swap it in whenever the adapter holds no rows.
		View emptyLayout = this.getActivity().getLayoutInflater().inflate(R.layout.quickpressure_list_footer, null);
		TextView text = (TextView) emptyLayout.findViewById(R.id.quickpressure_FooterText);
		if (text != null)
		{
			text.setText(this.getString(R.string.clubannounce_NoActivity));
		}
		((ViewGroup) this.getListView().getParent()).addView(emptyLayout);
		return emptyLayout;
	}

	/**
	 * A null list is dropped here, leaving the list view as it was.
	 */
	private void onListLoaded(List<QSportClubAnnounceInfo> list, boolean isMore)
	{
		if (list == null)
		{
			return;
		}

		this.updateList(list, isMore);
	}

	/**
	 * A missing items list becomes an empty one, so the adapter is cleared and the empty view
	 * shows instead of stale rows.
	 */
	private void onResultLoaded(AnnounceLoadTask.AnnounceResult result, boolean isMore)
	{
		if (result.items == null)
		{
			onListLoaded(new ArrayList<QSportClubAnnounceInfo>(), isMore);
		}
		else
		{
			onListLoaded(result.items, isMore);
		}
	}

	/**
	 * Stores the time under "time", the key onCreate reads back.
	 */
	public static AnnounceListFragment newInstance(long time)
	{
		AnnounceListFragment fragment = new AnnounceListFragment();

		Bundle args = new Bundle();
		args.putLong("time", time);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Register push receiver to receive push event
	 * Filter action is PushReceiver.ACTION_RECEIVER
	 */
	private void registerPushReceiver()
	{
		// The null check stops a second registration if onResume runs again before onPause has
		// cleared the field.
		if (this.announceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushReceiver.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Priority only matters for ordered broadcasts, where higher values are delivered
			// earlier.
			filter.setPriority(100);
			this.announceReceiver = new PushReceiver(new PushReceiver.PushListener()
			{
				@Override
				public void onPushMessage(FitnessPalsSettings.GcmMessage message)
				{
				}
			});
			this.getActivity().registerReceiver(this.announceReceiver, filter);
		}
	}

	/**
	 * Register connectivity receiver to receive WiFi and Connectivity event
	 * Filter actions are connectivity change and WiFi state change
	 */
	private void registerConnectivityReceiver()
	{
		if (this.connectivityReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The fragment itself is passed as the listener, whose callback is onStreetViewUpdate.
			this.connectivityReceiver = new StreetViewReceiver(this);
			this.getActivity().registerReceiver(this.connectivityReceiver, filter);
		}
	}

	/**
	 * Open announce item
	 * @param position position of item
	 */
	private void openItem(int position)
	{
		// Only URIs accepted by NetUtils.isHttpUri are opened. Any exception, such as a parse
		// failure or no activity to handle the intent, is swallowed and the tap does nothing.
		QSportClubAnnounceInfo item = this.adapter.getItem(position);
		try
		{
			Uri uri = Uri.parse(item.url);
			if (NetUtils.isHttpUri(uri))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.startActivity(intent);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Unregister push receiver
	 */
	private void unregisterPushReceiver()
	{
		if (this.announceReceiver != null)
		{
			this.getActivity().unregisterReceiver(this.announceReceiver);
			// Clearing the field lets the register method run again on the next resume.
			this.announceReceiver = null;
		}
	}

	/**
	 * Unregister connectivity receiver
	 */
	private void unregisterConnectivityReceiver()
	{
		if (this.connectivityReceiver != null)
		{
			this.getActivity().unregisterReceiver(this.connectivityReceiver);
			this.connectivityReceiver = null;
		}
	}

	/**
	 * Update list view when get latest result
	 * @param list the latest result
	 * @param isMore set true if this result add to the tail of current list
	 */
	private void updateList(List<QSportClubAnnounceInfo> list, boolean isMore)
	{
		Logger.d(TAG, "updateList ->");
		// With no data the list is hidden behind the progress indicator. It animates only while
		// resumed and switches instantly otherwise.
		if (list == null)
		{
			Logger.d(TAG, "data == null");
			if (this.isResumed())
			{
				this.setListShown(false);
			}
			else
			{
				this.setListShownNoAnimation(false);
			}
			return;
		}

		boolean hasList = true;
		this.getActivity();
		// If the adapter ends up empty, ListView shows the empty view added in onActivityCreated.
		this.adapter.setItems(list, isMore);
		if (this.isResumed())
		{
			this.setListShown(hasList);
		}
		else
		{
			this.setListShownNoAnimation(hasList);
		}
	}

	@Override
	public void onStreetViewUpdate()
	{
		boolean currentlyConnected = CommonUtils.isNetworkConnected(this.getActivity());
		// Only transitions act. For example, if the network was down at resume and an event finds
		// it up, the list reloads (if resumed). A second event with the network still up does
		// nothing.
		if (this.connected != currentlyConnected)
		{
			if (currentlyConnected)
			{
				if (this.isResumed())
				{
					this.loadAnnounces();
				}
			}
			else
			{
				Toast.makeText(this.getContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			}
			this.connected = currentlyConnected;
		}
	}

	/**
	 * Load latest announces
	 */
	public void loadAnnounces()
	{
		// The loader is kept in loadTask so onDestroy can cancel it; the callback clears it once its
		// own result arrives and it is still the latest task, so only a pending task is ever cancelled.
		// A load still pending is cancelled first, as the new one replaces its result.
		if (this.loadTask != null)
		{
			// cancel(true) also allows the worker thread to be interrupted.
			this.loadTask.cancel(true);
		}
		// A one-element array lets the anonymous callback refer to the task that is created after
		// it. It is filled in before execution starts, so it is set before any callback can run.
		final AnnounceLoadTask[] ownTask = new AnnounceLoadTask[1];
		this.loadTask = new AnnounceLoadTask(this.getActivity(), new AnnounceLoadTask.ResultCallback() {
			@Override
			public void onResult(int status, AnnounceLoadTask.AnnounceResult result)
			{
				// The field is cleared only if it still points to this task, so a newer task stays
				// reachable for cancellation.
				if (loadTask == ownTask[0])
				{
					loadTask = null;
				}
				// A null result clears the list the same way as an empty one, since isMore is
				// false.
				if (result != null)
				{
					onResultLoaded(result, false);
				}
				else
				{
					List<QSportClubAnnounceInfo> emptyList = new ArrayList<QSportClubAnnounceInfo>();
					onListLoaded(emptyList, false);
				}
			}
		});
		ownTask[0] = this.loadTask;
		FitnessPalsSettings settings = FitnessPalsSettings.load(this.getContext());
		// An empty region setting falls back to the device's country code.
		String region = settings.region.isEmpty() ? NetUtils.getDeviceCountryCode(this.getContext()) : settings.region;
		// From API 11 the task runs on the shared thread pool; older levels use plain execute.
		// Both pass timeMillis, "0" and the region.
		if (Build.VERSION.SDK_INT >= 11)
		{
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { String.valueOf(this.timeMillis), String.valueOf(0), region});
		}
		else
		{
			loadTask.execute(new String[] { String.valueOf(this.timeMillis), String.valueOf(0), region});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.setHasOptionsMenu(false);

		this.adapter = new AnnounceAdapter(this.getActivity());
		this.setListAdapter(this.adapter);
		// The progress indicator shows until the first result reaches updateList.
		this.setListShown(false);

		// SDK_INT is widened to double here, so the test is true from level 5 up and over-scroll
		// is disabled only below level 5.
		if (Build.VERSION.SDK_INT >= 5.0)
		{
		}
		else
		{
			this.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		this.getListView().setDividerHeight(0);
		this.getListView().setDivider(null);
		this.getListView().setItemsCanFocus(true);
		// The list view exists by now, so its parent can receive the empty view.
		this.getListView().setEmptyView(addEmptyView());

		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openItem(position);
			}
		});

		// The toast only warns; the load below still starts.
		if (!CommonUtils.isNetworkConnected(this.getActivity()))
		{
			Toast.makeText(this.getContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
		}
		this.loadAnnounces();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Arguments are read first and saved state second, so the restored time wins after
		// recreation.
		Bundle args = this.getArguments();
		if (args != null)
		{
			this.timeMillis = args.getLong("time");
		}
		if (savedInstanceState != null)
		{
			this.timeMillis = savedInstanceState.getLong("time");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menuIn, MenuInflater inflaterIn)
	{
	}

	@Override
	public void onDestroy()
	{
		// Stops a pending load so its callback does not touch a destroyed fragment.
		if (this.loadTask != null)
		{
			this.loadTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.unregisterPushReceiver();
		this.unregisterConnectivityReceiver();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Context context = this.getActivity();
		// The state is sampled before the receiver is registered, so the first event is compared
		// against the current network state.
		this.connected = CommonUtils.isNetworkConnected(context);
		this.registerPushReceiver();
		this.registerConnectivityReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Uses the same "time" key that onCreate reads.
		outState.putLong("time", this.timeMillis);
	}

	/**
	 * Adapter of list view in announce list fragment
	 */
	public static class AnnounceAdapter
			extends ArrayAdapter<QSportClubAnnounceInfo>
	{
		private final LayoutInflater inflater;
		private FitnessPalsSettings settings;
		private Bitmap defaultIcon;
		private DecimalFormat decimalFormat;
		private DecimalFormat integerFormat;
		/**
		 * Kept sized to the item count; appending copies the existing entries into a larger array.
		 */
		private Bitmap[] thumbnails;
		private WorkoutFormatter workoutHelper;

		public AnnounceAdapter(Context context)
		{
			// getView inflates quickpressure_list_item itself instead of this layout resource.
			super(context, R.layout.friend_item_main);
			this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.settings = FitnessPalsSettings.load(context);
			this.defaultIcon = PalsHelper.getPlaceholderAvatar(context, 1);
			// In a locale that uses commas, 1234567.89 formats as "1,234,567.9" and integerFormat
			// gives "1,234,568".
			this.decimalFormat = new DecimalFormat("###,###,###,###.#");
			this.integerFormat = new DecimalFormat("###,###,###,###");
			this.workoutHelper = new WorkoutFormatter(context);
		}

		/**
		 * Set items to the adapter
		 * @param items items to show
		 * @param isMore set true if these items add to the tail of current list
		 */
		public void setItems(List<QSportClubAnnounceInfo> items, boolean isMore)
		{
			// Appending ignores null. With 3 current items and 2 new ones, thumbnails grows to 5
			// with the first 3 copied.
			if (isMore)
			{
				if (items == null)
				{
					return;
				}
				Bitmap[] oldThumbnails = this.thumbnails;
				int oldCount = this.getCount();
				int newCount = this.getCount() + items.size();
				// The array swap is done under the adapter's lock.
				synchronized (this)
				{
					this.thumbnails = new Bitmap[newCount];
					for (int i = 0; i < oldCount; ++i)
					{
						this.thumbnails[i] = oldThumbnails[i];
					}
				}
				for (int i = 0; i < items.size(); ++i)
				{
					this.add(items.get(i));
				}
				return;
			}
			// Replacing clears first; with null items the adapter stays empty and thumbnails is
			// left untouched.
			this.clear();
			if (items != null)
			{
				this.addAll(items);
				this.thumbnails = new Bitmap[items.size()];
			}
			this.getContext();
		}

		@Override
		public int getCount()
		{
			return super.getCount();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			QSportClubAnnounceInfo info = this.getItem(position);
			if (view == null)
			{
				view = this.inflater.inflate(R.layout.quickpressure_list_item, parent, false);
			}
			this.inflater.getContext();
			((ViewGroup) view.findViewById(R.id.quickpressure_ListItem_LoginButtonVG)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.quickpressure_ListItem_TextMessage)).setText(info.message);
			// info.time is treated as seconds; the long multiplier avoids int overflow, since
			// 1,000,000,000 seconds is 10^12 milliseconds.
			Date date = new Date(1000L * info.time);
			// The Date getters use the default time zone. getYear counts from 1900 and getMonth
			// from zero, so month index 2 prints as 3, and 9:05:07 prints as "09:05:07".
			String dateTime = String.format("%d/%d/%d - %02d:%02d:%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
			((TextView) view.findViewById(R.id.quickpressure_ListItem_Time)).setText(dateTime);
			((ViewGroup) view.findViewById(R.id.quickpressure_ListItem_ReadMoreVG)).setVisibility(info.url.isEmpty() ? View.GONE : View.VISIBLE);
			// The read-more group is visible only when the item has a non-empty url, matching what
			// openItem can open.
			return view;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return super.isEnabled(position);
		}
	}
}
