/*
 * Shows the current week's top three fitness pals for the chosen competition type, each with a
 * sticker image and a formatted value. onResume reloads settings, registers a status receiver and
 * calls refresh. refresh first binds views from the stored leaderboard, then starts a
 * FriendSyncTask for the week whose listener rebinds only while isResumed is true. onPause undoes
 * this: it unregisters the receiver, cancels the running task and clears isResumed. Status
 * broadcasts of 0 or 1 start another sync.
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

public class PalsRankFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = PalsRankFragment.class.getSimpleName();

	private View rootView;
	private WorkoutFormatter unitFormatter;
	private FitnessPalsSettings settings;
	/**
	 * Non-null exactly while registered; the register and unregister methods use it as their flag.
	 */
	private StatusReceiver receiver;
    /**
     * The latest sync task, or null once its result has arrived.
     */
    private FriendSyncTask loadTask;
    /**
     * True from the end of onResume until onPause; the sync listener checks it before touching the
     * views.
     */
    private boolean isResumed;

    public static PalsRankFragment newInstance() {
    	PalsRankFragment fragment = new PalsRankFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers at most once; receiver is cleared in unregisterStatusReceiver so onPause and onResume
     * can pair up safely.
     */
    private void registerStatusReceiver() {
        if (receiver == null) {
            IntentFilter intentToReceiveFilter = new IntentFilter();
            intentToReceiveFilter.addAction(StatusReceiver.ACTION);
            intentToReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The higher you set the priority the ealier this intent is received.
            intentToReceiveFilter.setPriority(100);
            receiver = new StatusReceiver(new StatusReceiver.StatusListener() {
                @Override
                public void onStatus(int response) {
                    // Only status codes 0 and 1 start a new sync; any other code is ignored.
                    if (response == 0 ||
                            response == 1) {
                        loadFriends();
                    }
                }
            });
            // Registered on the host activity, which exists here because this is only called from
            // onResume and undone in onPause.
            getActivity().registerReceiver(receiver, intentToReceiveFilter);
        }
    }

    private void unregisterStatusReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

	/**
	 * Checks the type strings in order and falls back to the generic pal icon for any other value.
	 */
	public int getIconResId() {
    	if (settings.competitionType.equals("steps"))
    		return R.drawable.ic_game_pal_steps;
    	else if (settings.competitionType.equals("distance"))
    		return R.drawable.ic_game_pal_miles;
    	else if (settings.competitionType.equals("calories"))
    		return R.drawable.ic_game_pal_calories;
    	return R.drawable.ic_game_pal;
    }
    
    /**
     * Steps of -1 are shown as 0. Calories are divided by 1000 with integer division, so 15999
     * becomes "15". An unknown type gives an empty string.
     */
    public String formatValue(LeaderboardEntry entry) {
    	if (settings.competitionType.equals("steps")) {    		
            DecimalFormat df = new DecimalFormat("#,###,###");
        	long steps = entry.steps == -1 ? 0 : entry.steps;
            return df.format(steps);
    	} else if (settings.competitionType.equals("distance")) {
    		return unitFormatter.formatDistanceShort(entry.distance);
    	} else if (settings.competitionType.equals("calories")) {
            DecimalFormat df = new DecimalFormat("#,###,###");
    		return df.format(entry.calories / 1000);
    	}
    	return "";
    }

    /**
     * Binds from the stored leaderboard at once, then starts a sync whose result binds again.
     */
    public void refresh() {
    	bindFriendViews();
    	loadFriends();
    }

    /**
     * Reads only stored data: the friend cache, fresh settings, and the leaderboard saved for the
     * week starting at getWeekDates(0)[0], in seconds. When that leaderboard is empty only the
     * placeholder is visible. Otherwise the rank layout shows and up to three slots are filled in
     * rank order.
     */
    public void bindFriendViews() {
    	FragmentActivity context = getActivity();
    	FriendCache fc = FriendCache.load(context);
    	// This local settings shadows the field, so the sort key and the own-user match use values
    	// loaded just now.
    	FitnessPalsSettings settings = FitnessPalsSettings.load(context);
    	Date[] dates = PalsHelper.getWeekDates(0);
    	LeaderboardStore lb = LeaderboardStore.loadLeaderboard(context, dates[0].getTime() / 1000, 0);
    	
    	TextView palsLeaderboardPlaceholder = (TextView)rootView.findViewById(R.id.palsLeaderboardPlaceholder);
    	
    	palsLeaderboardPlaceholder.setVisibility(lb.size() <= 0 ? View.VISIBLE : View.INVISIBLE);

    	ViewGroup internallayout = (ViewGroup)rootView.findViewById(R.id.palsLeaderboardRankLayout);
    	internallayout.setVisibility(lb.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    	
    	if (lb.size() <= 0)
    		return;

    	// The sort key is set from the competition type before any getEntry call, so indexes 0 to
    	// 2 are read under that key.
    	lb.setSortKey(settings.competitionType);
    	
        int count = lb.size();
        if (count >= 1) {
	        LeaderboardEntry entry = lb.getEntry(0);
	        FriendItem friend = fc.findById(entry.uid);

	        // An entry missing from the friend cache but carrying the user's own id gets a
	        // FriendItem built from settings, so the user's own rank still shows. For example,
	        // userId "42" matches entry uid 42 and is parsed back with Long.valueOf.
	        if (friend == null && settings.userId.equals(String.valueOf(entry.uid))) {
	        	if (settings.userId.equals(String.valueOf(entry.uid))) {
	        		friend = new FriendItem();
	        		friend.userId = Long.valueOf(settings.userId);
	        		friend.gender = settings.gender;
	        		friend.userName = settings.userName;
		        }
	        }

	        // An entry matching neither the cache nor the user leaves this slot's views as they
	        // were, not hidden.
	        if (friend != null) {

	            Bitmap bitmap = PalsHelper.loadStickerBitmap(context, entry.uid, friend.gender);
	            ImageView friendImage = (ImageView)rootView.findViewById(R.id.friendImage1);
	            friendImage.setImageBitmap(bitmap);
	            friendImage.setVisibility(View.VISIBLE);

                TextView friendValue = (TextView)rootView.findViewById(R.id.friendValue1);
                friendValue.setVisibility(View.VISIBLE);
                friendValue.setText(formatValue(entry));
	        }
        } else {
            ImageView friendImage = (ImageView)rootView.findViewById(R.id.friendImage1);
            friendImage.setVisibility(View.GONE);
            TextView friendValue = (TextView)rootView.findViewById(R.id.friendValue1);
            friendValue.setVisibility(View.GONE);
        }
        
        // Slots 2 and 3 repeat slot 1 with the second and third entries; when there are fewer
        // entries, the spare slots are hidden with GONE.
        if (count >= 2) {
	        LeaderboardEntry entry = lb.getEntry(1);
	        FriendItem friend = fc.findById(entry.uid);
	        
	        if (friend == null && settings.userId.equals(String.valueOf(entry.uid))) {
	        	if (settings.userId.equals(String.valueOf(entry.uid))) {
	        		friend = new FriendItem();
	        		friend.userId = Long.valueOf(settings.userId);
	        		friend.gender = settings.gender;
	        		friend.userName = settings.userName;
		        }
	        }
	        if (friend != null) {
                Bitmap bitmap = PalsHelper.loadStickerBitmap(context, entry.uid, friend.gender);
	            ImageView friendImage = (ImageView)rootView.findViewById(R.id.friendImage2);
	            friendImage.setImageBitmap(bitmap);
	            friendImage.setVisibility(View.VISIBLE);

                TextView friendValue = (TextView)rootView.findViewById(R.id.friendValue2);
                friendValue.setVisibility(View.VISIBLE);
                friendValue.setText(formatValue(entry));
	        }
        } else {
        	ImageView friendImage = (ImageView)rootView.findViewById(R.id.friendImage2);
        	friendImage.setVisibility(View.GONE);
            TextView friendValue = (TextView)rootView.findViewById(R.id.friendValue2);
            friendValue.setVisibility(View.GONE);
        }
        
        if (count >= 3) {
	        LeaderboardEntry entry = lb.getEntry(2);
	        FriendItem friend = fc.findById(entry.uid);

	        if (friend == null && settings.userId.equals(String.valueOf(entry.uid))) {
	        	if (settings.userId.equals(String.valueOf(entry.uid))) {
	        		friend = new FriendItem();
	        		friend.userId = Long.valueOf(settings.userId);
	        		friend.gender = settings.gender;
	        		friend.userName = settings.userName;
		        }
	        }

	        if (friend != null) {
                Bitmap bitmap = PalsHelper.loadStickerBitmap(context, entry.uid, friend.gender);
	            ImageView friendImage = (ImageView)rootView.findViewById(R.id.friendImage3);
	            friendImage.setImageBitmap(bitmap);
	            friendImage.setVisibility(View.VISIBLE);
                TextView friendValue = (TextView)rootView.findViewById(R.id.friendValue3);
                friendValue.setVisibility(View.VISIBLE);
                friendValue.setText(formatValue(entry));
	        }
        } else {
        	ImageView friendImage = (ImageView)rootView.findViewById(R.id.friendImage3);
        	friendImage.setVisibility(View.GONE);
            TextView friendValue = (TextView)rootView.findViewById(R.id.friendValue3);
            friendValue.setVisibility(View.GONE);
        }
    }


    public void loadFriends() {
        ArrayList<ImageView> friendImages = new ArrayList<ImageView>();
        friendImages.add((ImageView)rootView.findViewById(R.id.friendImage1));
        friendImages.add((ImageView)rootView.findViewById(R.id.friendImage2));
        friendImages.add((ImageView)rootView.findViewById(R.id.friendImage3));
        
        ArrayList<TextView> friendValues = new ArrayList<TextView>();
        friendValues.add((TextView)rootView.findViewById(R.id.friendValue1));
        friendValues.add((TextView)rootView.findViewById(R.id.friendValue2));
        friendValues.add((TextView)rootView.findViewById(R.id.friendValue3));
                
        Date[] dates = PalsHelper.getWeekDates(0);
        // Each call makes a new task and loadTask points at the latest one. The listener clears
        // loadTask and rebinds only while resumed, so a result that arrives after onPause leaves
        // the views alone. The error code is not checked, since binding always reads the stored
        // leaderboard.
        loadTask = new FriendSyncTask(getActivity(), new FriendSyncTask.SyncListener() {
            @Override
            public void onResult(int mErrorCode, LeaderboardStore lb) {
                loadTask = null;

                if (isResumed)
                	bindFriendViews();
            }
        });

        // The request is a JSON string with the stat factor, the week's start and end in seconds,
        // and type 0. A JSONException is only printed, and the task is still sent with whatever
        // fields were set.
        JSONObject obj = new JSONObject();
        try {
            obj.put("factor", PalsHelper.getStatType(getActivity()));
            obj.put("start", dates[0].getTime() / 1000);
            obj.put("end", dates[1].getTime() / 1000);
            obj.put("type", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // From Honeycomb on, the thread pool executor lets this task run alongside other
        // AsyncTasks rather than queue behind them on the serial default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { obj.toString() });
        else
            loadTask.execute(new String[] { obj.toString() });

    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must exist before onCreateView, which calls getIconResId, and before any
		// formatValue call.
		settings = FitnessPalsSettings.load(getActivity());
		unitFormatter = new WorkoutFormatter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getArguments();

		rootView = inflater.inflate(R.layout.fragment_dashboard_pals_rank, container, false);
		
		ImageView ranktypeIcon = (ImageView)rootView.findViewById(R.id.palsRankcompetitionTypeImage);
		// The icon reflects the competition type loaded in onCreate and is not updated when
		// settings are reloaded on resume.
		ranktypeIcon.setImageResource(getIconResId());

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterStatusReceiver();
		
        // Cancelling with true allows the task's thread to be interrupted. isResumed is cleared
        // below, so a result that still reaches the listener skips binding.
        if (loadTask != null)
            loadTask.cancel(true);
		
		isResumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded before refresh so formatValue uses the current competition type.
		// isResumed becomes true only after the first bind from storage.
		settings = FitnessPalsSettings.load(getActivity());
		registerStatusReceiver();
		refresh();
		isResumed = true;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
