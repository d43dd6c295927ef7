/*
 * Shows the top three entries of the current week's leaderboard as avatars with formatted values.
 * onResume reloads settings, registers a StatusReceiver and calls refresh. refresh first draws
 * from the locally stored leaderboard, then starts a FriendSyncTask. The task's listener redraws
 * from the store only while the resumed flag is set. onPause unregisters the receiver, cancels any
 * running task and clears that flag. Status 0 or 1 from the receiver starts another fetch. The
 * competition type in settings chooses the sort key, the card icon and how each value is
 * formatted.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.StatusReceiver;
import com.pelvador.ilife.ui.pals.FriendCache;
import com.pelvador.ilife.ui.pals.FriendItem;
import com.pelvador.ilife.ui.pals.FriendSyncTask;
import com.pelvador.ilife.ui.pals.LeaderboardEntry;
import com.pelvador.ilife.ui.pals.LeaderboardStore;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the top three entries of the friends ranking.
 */
public class PalsRankFragment2 extends Fragment {
	private static final String TAG = PalsRankFragment2.class.getSimpleName();	
	private DashboardCircleView circleView;

	private View rootView;
	
	private FitnessPalsSettings settings;

	private StatusReceiver stepReceiver;
	private FriendSyncTask rankingTask;

	/**
	 * True between onResume and onPause; the sync listener checks it so that a late result does
	 * not redraw a paused fragment.
	 */
	private boolean resumed;
	

	private WorkoutFormatter formatter;
	public static PalsRankFragment2 newInstance() {
		PalsRankFragment2 f = new PalsRankFragment2();
		Bundle args = new Bundle();		
		f.setArguments(args);
		return f;
	}

	/**
	 * The null check means repeated onResume calls register at most one receiver until
	 * unregisterStepReceiver clears it.
	 */
	private void registerStepReceiver() {
		if(stepReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(StatusReceiver.ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);

			stepReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {
				@Override
				public void onStatus(int status) {					
					// Only statuses 0 and 1 trigger a new ranking fetch; any other status is
					// ignored.
					if(status == 0 || status == 1) {
						fetchRanking();
					}
				}
			});
			getActivity().registerReceiver(stepReceiver, filter);
		}
	}
	
	private void unregisterStepReceiver() {
		if(stepReceiver != null) {
			getActivity().unregisterReceiver(stepReceiver);
			// Cleared so that the next onResume registers a fresh receiver.
			stepReceiver = null;
		}
	}
	
	/**
	 * Any competition type other than distance or calories falls back to the step icon.
	 */
	public int getIconRes() {
		if(settings.competitionType.equals("steps")) {
			return R.drawable.oneall_step_selector;
		} else if(settings.competitionType.equals("distance")) {
			return R.drawable.oneall_miles_selector;
		} else if(settings.competitionType.equals("calories")) {
			return R.drawable.oneall_calory_selector;
		}
		
		return R.drawable.oneall_step_selector;		
	}
	
	/**
	 * Steps of -1 show as 0, and calories use integer division by 1000 (e.g. 8,750 shows "8"). An
	 * unknown type yields an empty string. It needs the formatter and settings set up in onCreate.
	 */
	public String formatValue(LeaderboardEntry e) {

        if(settings.competitionType.equals("steps")) {        
        	DecimalFormat f = new DecimalFormat("#,###,###");      	
        	long step = e.steps != -1 ? e.steps : 0;
        	return f.format(step);
        } else if(settings.competitionType.equals("distance")) {
        	return formatter.formatDistanceValue(e.distance);
        } else if(settings.competitionType.equals("calories")) {
        	DecimalFormat f = new DecimalFormat("#,###,###");
        	long value = e.calories;
        	String str = f.format(value/1000);
        	return str;
        }
        
        return "";
	}
	
	/**
	 * Draws cached data at once, then asks the server; the sync result redraws through the same
	 * updateTopFriends.
	 */
	public void refresh() {
		updateTopFriends();
		fetchRanking();		
	}
		
	public void updateTopFriends() {
	
		FragmentActivity a = getActivity();
		
		FriendCache fc = FriendCache.load(a);
		// This local variable shadows the settings field and is loaded fresh on each call.
		FitnessPalsSettings settings = FitnessPalsSettings.load(a);
		 // dates[0] is the week start also sent as "start" in fetchRanking. Converted to seconds,
		 // it selects which stored leaderboard is loaded.
		 Date dates[] = PalsHelper.getWeekDates(0); 
		LeaderboardStore store = LeaderboardStore.loadLeaderboard(
				a,
				dates[0].getTime() / 1000,
				0
		);
		
		TextView noRankingText = (TextView) rootView.findViewById(R.id.no_ranking);
		// An empty store shows the no-ranking text, hides the rank view and returns before any
		// slot is touched.
		noRankingText.setVisibility(store.size() <= 0 ? View.VISIBLE : View.INVISIBLE);
		
		View view = (ViewGroup) rootView.findViewById(R.id.rankView);		
		view.setVisibility(store.size() > 0 ? View.VISIBLE : View.INVISIBLE);		
		if(store.size() <= 0)							
			return;
				
		// The store must be sorted by the active competition type before entries 0 to 2 are read
		// as ranks one to three.
		store.setSortKey(settings.competitionType);
		
		int itemCount = store.size(); 
		
		if(itemCount >= 1) {
			LeaderboardEntry e1 = store.getEntry(0);
			FriendItem item = fc.findById(e1.uid);
			
			// If the entry belongs to the current user, who is not in the friend cache, a
			// FriendItem is built from settings. If neither source matches, this slot is left
			// exactly as it was.
			if(item == null && settings.userId.equals(String.valueOf(e1.uid))) {
				if(settings.userId.equals(String.valueOf(e1.uid))) {
					item = new FriendItem();
					item.userId = Long.valueOf(settings.userId);
					item.gender = settings.gender;
					item.userName = settings.userName;
				}				
			}
			
			if(item != null) {							
				Bitmap avatar = PalsHelper.loadStickerBitmap(a, e1.uid, item.gender);	
				ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage1);
				image.setImageBitmap(avatar);
				image.setVisibility(View.VISIBLE);
				
				TextView r = (TextView) rootView.findViewById(R.id.ranking1);
				r.setVisibility(View.VISIBLE);
				r.setText(formatValue(e1));
			}		
		} else {
			ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage1);
			image.setVisibility(View.GONE);
			TextView r = (TextView) rootView.findViewById(R.id.ranking1);
			r.setVisibility(View.GONE);						
		}
		
		// Rank two follows the same pattern with index 1. With fewer than two entries its avatar
		// and value are hidden.
		if(itemCount >= 2) {
			// show second rank
			LeaderboardEntry e2 = store.getEntry(1);
			FriendItem item = fc.findById(e2.uid);
			
			if(item == null && settings.userId.equals(String.valueOf(e2.uid))) {
				if(settings.userId.equals(String.valueOf(e2.uid))) {
					item = new FriendItem();
					item.userId = Long.valueOf(settings.userId);
					item.gender = settings.gender;
					item.userName = settings.userName;
				}				
			}
			
			if(item != null) {							
				Bitmap avatar = PalsHelper.loadStickerBitmap(a, e2.uid, item.gender);	
				
				ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage2);
				image.setImageBitmap(avatar);
				image.setVisibility(View.VISIBLE);
				
				TextView r = (TextView) rootView.findViewById(R.id.ranking2);
				r.setVisibility(View.VISIBLE);						
				r.setText(formatValue(e2));
			}			
		}else {
			ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage2);
			image.setVisibility(View.GONE);
			TextView r = (TextView) rootView.findViewById(R.id.ranking2);
			r.setVisibility(View.GONE);						
		}
		
		// Rank three uses index 2 and is hidden when the store holds fewer than three entries.
		if(itemCount >= 3) {
			// show third rank
			LeaderboardEntry e3 = store.getEntry(2);
			FriendItem item = fc.findById(e3.uid);
			
			if(item == null && settings.userId.equals(String.valueOf(e3.uid))) {
				if(settings.userId.equals(String.valueOf(e3.uid))) {
					item = new FriendItem();
					item.userId = Long.valueOf(settings.userId);
					item.gender = settings.gender;
					item.userName = settings.userName;
				}				
			}
			
			if(item != null) {							
				Bitmap avatar = PalsHelper.loadStickerBitmap(a, e3.uid, item.gender);	
				
				ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage3);
				image.setImageBitmap(avatar);
				image.setVisibility(View.VISIBLE);
				
				TextView r = (TextView) rootView.findViewById(R.id.ranking3);
				r.setVisibility(View.VISIBLE);						
				r.setText(formatValue(e3));
			}			
		} else {
			ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage3);
			image.setVisibility(View.GONE);
			TextView r = (TextView) rootView.findViewById(R.id.ranking3);
			r.setVisibility(View.GONE);						
		}				
	}
	
	public void fetchRanking() {
		
		ArrayList<ImageView> avatarViews = new ArrayList<ImageView>();
		avatarViews.add((ImageView) rootView.findViewById(R.id.avatarImage1));
		avatarViews.add((ImageView) rootView.findViewById(R.id.avatarImage2));
		avatarViews.add((ImageView) rootView.findViewById(R.id.avatarImage3));

		ArrayList<TextView> rankingViews = new ArrayList<TextView>();
		rankingViews.add((TextView) rootView.findViewById(R.id.ranking1));
		rankingViews.add((TextView) rootView.findViewById(R.id.ranking2));
		rankingViews.add((TextView) rootView.findViewById(R.id.ranking3));

		 Date dates[] = PalsHelper.getWeekDates(0);
		// Kept in a field so that onPause can cancel it. The listener clears the field and, if
		// still resumed, reloads the display from the stored leaderboard.
		rankingTask = new FriendSyncTask(getActivity(),
				new FriendSyncTask.SyncListener() {
					
					@Override
					public void onResult(int error, LeaderboardStore store) {
						rankingTask = null;						
						if (resumed) {	
							updateTopFriends();							
						}
					}
				});
		
		// The request carries the stat factor, the week bounds in seconds and type 0. On a
		// JSONException the trace is printed and the request is still sent with whatever keys were
		// added.
		JSONObject json = new JSONObject();
		try {
			json.put("factor", PalsHelper.getStatType(getActivity()));
			json.put("start", dates[0].getTime() / 1000);
			json.put("end", dates[1].getTime() / 1000);
			json.put("type", 0);

		}catch (JSONException e) {
			e.printStackTrace();
		}
		// From Honeycomb on, the thread pool executor lets this task run beside other AsyncTasks
		// instead of queuing on the default serial executor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			rankingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
		} else {
			rankingTask.execute(json.toString());
		}
	
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are needed before onCreateView, which calls getIconRes, and before formatValue
		// runs.
		settings = FitnessPalsSettings.load(getActivity());
		formatter = new WorkoutFormatter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getArguments();

		rootView = inflater.inflate(R.layout.oneall_ranking_layout_v2,
				container, false);
		
		circleView = (DashboardCircleView) rootView.findViewById(R.id.circleView);
		// The icon is chosen once from the settings loaded in onCreate. The reload in onResume
		// does not change it.
		circleView.setButtomIcon(getIconRes());

		return rootView;
	}

		@Override
	public void onResume() {
		super.onResume();		
		// Reloaded so that a changed competition type takes effect before refresh sorts and
		// formats the entries.
		settings = FitnessPalsSettings.load(getActivity());
			    
	    registerStepReceiver();
	    
	    refresh();
	    // Set only after refresh has started the sync, so that later results may redraw.
	    resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterStepReceiver();
	    
	    if(rankingTask != null ) {
	    	// Cancels an unfinished sync. The field itself is reset only by the listener's
	    	// callback.
	    	rankingTask.cancel(true);
	    }
		// Cleared so that any result arriving after the pause skips updateTopFriends.
		resumed = false;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
