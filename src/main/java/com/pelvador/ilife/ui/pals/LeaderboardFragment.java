/*
 * Shows a weekly leaderboard for the stat type chosen in the pals settings and lets the user share
 * a picture of it. onCreate reads the week offset and settings, then onCreateView builds the
 * header. It also starts a FriendSyncTask, whose result goes through bindTopRankings. A
 * PalListLoader result goes through onLoadFinished, which renders the same three rank slots and
 * then animates them in. The share button stays disabled until at least one entry is shown. A
 * parallel pair of friend id and name lists feeds the friend picker, and the list of selected ids
 * carries its choices forward.
 */
package com.pelvador.ilife.ui.pals;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.share.sns.SnsPerson;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.FriendSelectDialog;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import app.util.CommonUtils;
import app.log.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows up to the top three leaderboard entries for the configured stat over a week window, and
 * lets the user share a screenshot of the body view. Rankings can arrive from FriendSyncTask
 * (bindTopRankings) or from a PalListLoader (onLoadFinished); both render the same three slots.
 */
public class LeaderboardFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<LeaderboardEntry>>, SnsShareFragment.ShareResultListener, MessageDialog.MessageDialogListener, FriendSelectDialog.FriendSelectCallback {
	private static final String TAG = LeaderboardFragment.class.getSimpleName();
	private static int REQUEST_CODE_GETUSER = 806;
	/**
	 * Week offset passed to PalsHelper.getWeekDates. It stays -1 unless arguments or saved state
	 * supply a value.
	 */
	private int m_nLastWeeks = -1; 
	private WorkoutFormatter m_Formatter;
	private FriendCache m_PalStore;
	private View m_Root;
	private ViewGroup m_vgTransitions;
	private LayoutTransition m_Transition;
	/**
	 * List most recently bound by bindTopRankings or onLoadFinished. It is kept after the three
	 * slots are filled.
	 */
	private List<LeaderboardEntry> m_Rankings;
	private Button m_shareButton;
	/**
	 * Non-null only while the sync started in onCreateView is pending. onResult clears it, so
	 * onDestroyView cancels only an unfinished task.
	 */
	private FriendSyncTask m_rankingTask;
	private FitnessPalsSettings m_Settings;
	private String m_strTitle;
	/**
	 * Kept index-aligned with m_fbFriendNames: position x in both lists describes the same friend,
	 * and onConfirmed relies on that.
	 */
	private ArrayList<String> m_fbFriendIds = new ArrayList<String>();
	private ArrayList<String> m_fbFriendNames = new ArrayList<String>();
	/**
	 * Ids picked in the friend dialog. showFacebookFriendDialog uses them to pre-check rows the
	 * next time it opens.
	 */
	private ArrayList<String> m_fbSelectedFriendIds = new ArrayList<String>();
	private boolean m_bResumed = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null fragment list means there are no children to forward to.
		if (getChildFragmentManager().getFragments() == null)
			return;
		// Passes the result on to each child fragment. An exception from one child is swallowed so
		// the remaining children still receive it.
		for (Fragment fragmentChild : getChildFragmentManager().getFragments()) {
			try {	
				fragmentChild.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// m_strTitle stays null for any stat type other than the three matched here. onResume
		// passes that null title to the action bar.
		String statType = PalsHelper.getStatType(getActivity());
		if(statType.equals("steps"))
			m_strTitle = getString(R.string.challenge_steps);
		else if(statType.equals("distance"))
			m_strTitle =  getString(R.string.challenge_distance);
		else if(statType.equals("calories"))
			m_strTitle =  getString(R.string.challenge_calories);
		Bundle args = getArguments();
		if (args != null)
			m_nLastWeeks = args.getInt("m_nLastWeeks");
		// Saved state is read after the arguments, so a restored week offset and friend lists win
		// over the values newInstance supplied.
		if (savedInstanceState != null) {
			m_nLastWeeks = savedInstanceState.getInt("m_nLastWeeks");
			m_fbFriendIds = savedInstanceState.getStringArrayList("m_fbFriendIds");
			m_fbFriendNames = savedInstanceState.getStringArrayList("m_fbFriendNames");
		}
		m_Settings = FitnessPalsSettings.load(getActivity());
		m_Formatter = new WorkoutFormatter(getActivity());
		// Settings, formatter and friend cache must be loaded here, before onCreateView, because
		// getUnitLabel and formatValue read them.
		m_PalStore = FriendCache.load(getActivity());
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		// Loads the nextAnim resource directly only when the superclass returns no animation and a
		// resource id was actually given.
		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (anim != null) {
				anim.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		}
		return anim;
	}

	@SuppressLint({ "NewApi" })
	@Override
	public Loader<List<LeaderboardEntry>> onCreateLoader(int id, Bundle args) {
		// The bundle must be non-null and carry "lastWeeks"; this key differs from the
		// "m_nLastWeeks" key used by the arguments.
		int lastWeeks = args.getInt("lastWeeks");
		return new PalListLoader(getActivity(), lastWeeks);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The add action is hidden while this screen is shown; a null item means the menu has no
		// such entry.
		MenuItem item = menu.findItem(R.id.menu_add);
		if (item != null)
			item.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		m_Root = inflater.inflate(R.layout.competition_challenges, container, false);
		m_Root.setFocusableInTouchMode(true); // allow focus
		m_Root.requestFocus();
		m_vgTransitions = (ViewGroup) m_Root.findViewById(R.id.transition_container);

		// choose correct icon / unit label for our workout
		ImageView imgTemp = (ImageView) m_Root.findViewById(R.id.challenges_icon);
		String statType = PalsHelper.getStatType(getActivity());
		if(statType.equals("steps"))
			imgTemp.setImageResource(R.drawable.ic_stats_sleep_green);
		else if(statType.equals("distance"))
			imgTemp.setImageResource(R.drawable.ic_stats_sleep_orange);
		else if(statType.equals("calories"))
			imgTemp.setImageResource(R.drawable.ic_stats_sleep_pink);
		TextView txt = (TextView) m_Root.findViewById(R.id.challenges_desc);
		String statDesc = getUnitLabel();
		txt.setText(statDesc);
		// dates[0] and dates[1] are the window start and end. They are also sent to the sync task,
		// so the header and the query cover the same week.
		Date[] dates = PalsHelper.getWeekDates(m_nLastWeeks);
		// Dividing by 1000 and multiplying back drops the millisecond part. 1500 ms becomes 1 s,
		// which becomes 1000 ms again.
		long startTime = dates[0].getTime() / 1000;
		long endTime = dates[1].getTime() / 1000;
		txt = (TextView) m_Root.findViewById(R.id.enddate);
		Date date1 = new Date(startTime*1000);
		Date date2 = new Date(endTime*1000);
		// getYear counts from 1900 and getMonth is zero-based, so both are shifted before being
		// formatted as year/month/day.
		String strText = String.format("%d/%d/%d - %d/%d/%d", date1.getYear()+1900, date1.getMonth()+1, date1.getDate(), date2.getYear()+1900, date2.getMonth()+1, date2.getDate());
		txt.setText(String.format("%s %s", getActivity().getString(R.string.week_starting), strText));
		m_Root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the metrics setup runs once, after the
				// first layout pass.
				m_Root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				DisplayUtils.initDisplayMetrics(getActivity());
				int densityDpi = getResources().getDisplayMetrics().densityDpi;
			}
		});

		// The progress bar stays visible until bindTopRankings or onLoadFinished hides it,
		// including on their early token and network exits.
		setLoading(true);
		m_rankingTask = new FriendSyncTask(getActivity(), new FriendSyncTask.SyncListener() {
			@Override
			public void onResult(int counts, LeaderboardStore ranking) {
				// create our list from the ranking store
				m_rankingTask = null;
				List<LeaderboardEntry> listRankings = new ArrayList<LeaderboardEntry>();
				// A null store gives an empty list, which hides all three slots and leaves sharing
				// disabled.
				if(ranking != null) {
					for (int x = 0; x < ranking.size(); x++)
						listRankings.add(ranking.getEntry(x));
				}
				bindTopRankings(listRankings);
			}
		});
		// The request is a JSON string with the stat factor, the window start and end in epoch
		// seconds, and a type of 1.
		JSONObject userInfo = new JSONObject();
		try {
			userInfo.put("factor", PalsHelper.getStatType(getActivity()));
			userInfo.put("start", dates[0].getTime() / 1000);
			userInfo.put("end", dates[1].getTime() / 1000);
			userInfo.put("type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// From Honeycomb on, the thread-pool executor lets this task run alongside other
		// AsyncTasks instead of waiting on the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			m_rankingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInfo.toString());
		else
			m_rankingTask.execute(userInfo.toString());
		m_shareButton = (Button) m_Root.findViewById(R.id.btn_share);
		// The touch listener returns false, so the click listener below still fires after it.
		m_shareButton.setOnTouchListener(mTouchListener);
		m_shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareScreenshot();
			}
		});
		// Disabled until a ranking list with at least one entry has been bound.
		m_shareButton.setEnabled(false);
		return m_Root;
	}

	@Override
	public void onDestroy() {
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a sync that is still running, so its result is not bound into a view that has
		// been torn down.
		if (m_rankingTask != null)
			m_rankingTask.cancel(true);
	}

	@Override
	public void onLoaderReset(Loader<List<LeaderboardEntry>> loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		m_bResumed = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		 // An empty result array means the request was interrupted, so there is nothing to act on.
		 if (grantResults.length <= 0) {
			 return;
		 }
		 // For request code 106, a grant retries the share. A denial shows the rationale dialog
		 // only when the system will no longer show its own rationale.
		 if (requestCode == 106) {
			 if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				 shareScreenshot();
			 } else {
				 if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					 PalsProfileFragment.PermissionRationaleDialog alert = new PalsProfileFragment.PermissionRationaleDialog();
					 alert.show(getChildFragmentManager(), "ASK_PERMISSION");
				 }
			 }
		}
	}

	@Override
	public void onResume() {
		((CompetitionResultActivity)getActivity()).updateActionBar(true, m_strTitle);
		m_bResumed = true;
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys mirror the reads in onCreate, so the week offset and friend lists survive
		// recreation.
		outState.putInt("m_nLastWeeks", m_nLastWeeks);
		outState.putStringArrayList("m_fbFriendIds", m_fbFriendIds);
		outState.putStringArrayList("m_fbFriendNames", m_fbFriendNames);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@SuppressLint("NewApi")
	private void setupLayoutTransition() {
        // Attaching the transition before a visibility change makes the container animate that
        // change. onLoadFinished calls this just before revealing the rankings.
        m_Transition = new LayoutTransition();
        m_vgTransitions.setLayoutTransition(m_Transition);
        // 50 ms keeps the reveal animation brief.
        m_Transition.setDuration(50);
    }

    // Share a screenshot of the body through an ACTION_SEND chooser
    private void shareScreenshot() {
		PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Renders the body view into a temporary PNG. If the file was not written, the method
		// returns without offering a share.
		String filePath = PalsHelper.getTempFile(getActivity(), "png", true);
		ViewGroup body = m_Root.findViewById(R.id.body);
		DisplayUtils.saveViewToFile(body, filePath);
		File imageFile = new File(filePath);
		if (!imageFile.exists())
			return;
		final Intent share = new Intent();
		// The content URI comes from the FileProvider with this authority, so the receiving app
		// gets access through a URI rather than a file path.
		Uri uri = FileProvider.getUriForFile(requireContext(), "com.pelvador.ilife.provider", imageFile);
		// The read/write grant flags let the chosen target open the content URI.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType("image/*");
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			// Extra targets found by DeviceUtils are added to the chooser as initial intents, next
			// to the ACTION_SEND matches.
			ArrayList<Intent> targetedShareIntents = DeviceUtils.queryOtherActivities(getContext(), share);
			Intent chooserIntent = Intent.createChooser(share, getString(R.string.action_share));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

	private void setLoading(boolean loading) {
		ProgressBar progress = (ProgressBar) m_Root.findViewById(R.id.progress_loader);
		if (loading) {
			progress.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
			// loading ends.
			progress.setVisibility(View.INVISIBLE);
		}
	}
	
	// start our friend select dialog
    private void showFacebookFriendDialog() {
    	Logger.d(TAG,"tagFbFriends -> ");
    	ArrayList<String> candidateFriendNames = new ArrayList<String>();
    	FriendCache store = FriendCache.load(getActivity());
    	ArrayList<String> tempFbFriendIds = new ArrayList<String>();
    	ArrayList<String> tempFbFriendNames = new ArrayList<String>();
    	// Keeps only friends found in the cache whose sharingPermission has bit value 2 set. The
    	// id and name lists are rebuilt in step so they stay index-aligned. For example, with ids
    	// [a,b,c], where b lacks the bit, both lists end up with two entries.
    	for (int x = 0; x < m_fbFriendIds.size(); x++) {
    		String fbfId = m_fbFriendIds.get(x);
    		FriendItem friend = store.findByName(fbfId);
    		if (friend == null || (friend.sharingPermission & 2) != 2)
    			continue;
    		candidateFriendNames.add(fbfId);
    		tempFbFriendIds.add(m_fbFriendIds.get(x));
    		tempFbFriendNames.add(m_fbFriendNames.get(x));
    	}
    	// The filtered lists replace the fields. That way, positions in the dialog match positions
    	// later read by onConfirmed.
    	m_fbFriendIds = tempFbFriendIds;
    	m_fbFriendNames = tempFbFriendNames;
		ArrayList<String> friendNames = new ArrayList<String>();
		for (int x = 0; x < candidateFriendNames.size(); x++)
			friendNames.add(candidateFriendNames.get(x));
		boolean selectStatus[] = new boolean[candidateFriendNames.size()];
		// A row starts checked when its id equals a previously selected id, ignoring case. For
		// example, with previous selection ["A"] and candidates [a,c], the status array is
		// [true,false].
		for (int x = 0; x < selectStatus.length; x++) {
    		selectStatus[x] = false;
    		String analyzedName = candidateFriendNames.get(x);
			if (m_fbSelectedFriendIds.size() <= 0)
				continue;
			for (int y = 0; y < m_fbSelectedFriendIds.size(); y++) {
	    		if (m_fbSelectedFriendIds.get(y).equalsIgnoreCase(analyzedName)) {
	    			selectStatus[x] = true;
	    			break;
	    		}
			}
		}
		FragmentManager fm = getChildFragmentManager();
		Fragment existingDialog = fm.findFragmentByTag("DIALOG_TAG_FB_USER");
		// Checking the tag prevents a second copy of the dialog when one is already showing.
		if (existingDialog == null) {
			FriendSelectDialog dlgFriends = FriendSelectDialog.newInstance(0, selectStatus, friendNames);
			dlgFriends.show(fm, "DIALOG_TAG_FB_USER");
		}
    }

	private void bindTopRankings(List<LeaderboardEntry> rankings) {
		NetAccessToken token = NetAccessToken.load();
		// With no token, or an expired one, or with no network, the method only shows a toast and
		// hides the progress bar. The slots are left untouched and sharing stays disabled.
		if (token == null || token.isExpired()) {
			Context context = getActivity();
			if (context != null) {
			    Toast.makeText(context, context.getString(R.string.compete_friends_blocked_toast), Toast.LENGTH_LONG).show();
			}
			setLoading(false);
			return;
		}
		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			Context context = getActivity();
			if (context != null) {
			    Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
			setLoading(false);
			return;
		}
		m_Rankings = rankings;
		List<LeaderboardEntry> listTopRankings = rankings;
		FriendCache pals = FriendCache.load(getActivity());
		FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
		setLoading(false);
		DecimalFormat nf = new DecimalFormat("#,###,###");
		// Each of the three slots is filled only when the list reaches that rank. Slots beyond the
		// list length are set INVISIBLE, so a two-entry list shows ranks 1 and 2 and keeps space
		// for rank 3.
		if (listTopRankings.size() >= 1) {
			LeaderboardEntry top = listTopRankings.get(0);
			FriendItem rival = pals.findById(top.uid);
			// An entry not found in the friend cache whose uid matches the signed-in user's id is
			// drawn from the user's own record.
			if (rival == null && settings.userId.equals(String.valueOf(top.uid)))
				rival = FriendItem.fromRecord(getActivity(), settings);
			Bitmap sticker = PalsHelper.loadStickerBitmap(getActivity(), rival.userId, rival.gender);
			// Without bit value 2 in sharingPermission, the loaded sticker is replaced by a
			// gender-based placeholder avatar.
			if ((rival.sharingPermission & 2) != 2)
				sticker = PalsHelper.getPlaceholderAvatar(getActivity(), rival.gender);
			ImageView badge = (ImageView) m_Root.findViewById(R.id.rank_1_badge);
			badge.setVisibility(View.VISIBLE);
			badge.setImageBitmap(sticker);
			TextView txt = (TextView) m_Root.findViewById(R.id.rank_1_name);
			txt.setVisibility(View.VISIBLE);
			txt.setText(this.formatValue(top));
		} else {
			((ImageView) m_Root.findViewById(R.id.rank_1_badge)).setVisibility(View.INVISIBLE);
			((TextView) m_Root.findViewById(R.id.rank_1_name)).setVisibility(View.INVISIBLE);
		}
		if (listTopRankings.size() >= 2) {
			LeaderboardEntry agg = listTopRankings.get(1);
			FriendItem rival = pals.findById(agg.uid);
			if (rival == null && settings.userId.equals(String.valueOf(agg.uid)))
				rival = FriendItem.fromRecord(getActivity(), settings);
			Bitmap sticker = PalsHelper.loadStickerBitmap(getActivity(), rival.userId, rival.gender);
			if ((rival.sharingPermission & 2) != 2)
				sticker = PalsHelper.getPlaceholderAvatar(getActivity(), rival.gender);
			ImageView badge = (ImageView) m_Root.findViewById(R.id.rank_2_badge);
			badge.setVisibility(View.VISIBLE);
			badge.setImageBitmap(sticker);
			TextView txt = (TextView) m_Root.findViewById(R.id.rank_2_name);
			txt.setVisibility(View.VISIBLE);
			txt.setText(this.formatValue(agg));
		} else {
			((ImageView) m_Root.findViewById(R.id.rank_2_badge)).setVisibility(View.INVISIBLE);
			((TextView) m_Root.findViewById(R.id.rank_2_name)).setVisibility(View.INVISIBLE);
		}
		if (listTopRankings.size() >= 3) {
			LeaderboardEntry agg = listTopRankings.get(2);
			FriendItem rival = pals.findById(agg.uid);
			if (rival == null && settings.userId.equals(String.valueOf(agg.uid)))
				rival = FriendItem.fromRecord(getActivity(), settings);
			Bitmap sticker = PalsHelper.loadStickerBitmap(getActivity(), rival.userId, rival.gender);
			// This third slot also falls back to the placeholder when no sticker bitmap could be
			// loaded.
			if (sticker == null || (rival.sharingPermission & 2) != 2)
				sticker = PalsHelper.getPlaceholderAvatar(getActivity(), rival.gender);
			ImageView badge = (ImageView) m_Root.findViewById(R.id.rank_3_badge);
			badge.setVisibility(View.VISIBLE);
			badge.setImageBitmap(sticker);
			TextView txt = (TextView) m_Root.findViewById(R.id.rank_3_name);
			txt.setVisibility(View.VISIBLE);
			txt.setText(this.formatValue(agg));
		} else {
			((ImageView) m_Root.findViewById(R.id.rank_3_badge)).setVisibility(View.INVISIBLE);
			((TextView) m_Root.findViewById(R.id.rank_3_name)).setVisibility(View.INVISIBLE);
		}
		// show the top rankings
		((ViewGroup) m_Root.findViewById(R.id.top_rankings)).setVisibility(View.VISIBLE);
		// Sharing is enabled once at least one rank is shown. Unlike onLoadFinished, no second
		// network check is made here.
		m_shareButton.setEnabled(listTopRankings.size() >= 1);
	}

	private OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int []nButtonID = { R.id.btn_share };
			// Masking with 255 keeps only the action code, so a secondary-pointer down is not
			// mistaken for ACTION_DOWN.
			if ((event.getAction() & 255) == MotionEvent.ACTION_DOWN) {
				for (int x = 0; x < nButtonID.length; x++) {
					// On a press, each listed button other than the touched one is reset to its
					// normal look.
					View buttonView = m_Root.findViewById(nButtonID[x]);

					if (buttonView != v && buttonView != null)
						DisplayUtils.resetButtonState(buttonView);
				}
			}
			// Returning false leaves the event unconsumed, so the normal press and click handling
			// still runs.
			return false;
		}
	};

	public String getUnitLabel() {
		// The label follows competitionType from the loaded settings. Distance picks kilometres or
		// miles from the formatter's metric setting, and an unknown type gives an empty label.
		if (m_Settings.competitionType.equals("steps")) {
			return getActivity().getString(R.string.steps_per_day);
		} else if (m_Settings.competitionType.equals("distance")) {
			return m_Formatter.isMetric() ? getActivity().getString(R.string.km_per_day) : getActivity().getString(R.string.miles_per_day);
		} else if (m_Settings.competitionType.equals("calories")) {
			return getActivity().getString(R.string.cal_per_day);
		} else {
			return "";
		}
	}

	public String formatValue(LeaderboardEntry item) {
		// The value shown is chosen by competitionType, and an unknown type gives an empty string.
		if (m_Settings.competitionType.equals("steps")) {
			DecimalFormat nf = new DecimalFormat("#,###,###");
			// A step count of -1 is shown as 0. Other counts are grouped with commas, so 1234567
			// becomes "1,234,567".
			return nf.format(item.steps == -1 ? 0 : (long)item.steps);
		} else if (m_Settings.competitionType.equals("distance")) {
			return m_Formatter.formatDistanceShort(item.distance);
		} else if (m_Settings.competitionType.equals("calories")) {
			DecimalFormat nf = new DecimalFormat("#,###,###");
			// The cast applies before the division, so this is integer division and the remainder
			// is dropped. 250999 becomes "250".
			return nf.format((long)item.calories/1000);
		} else {
			return "";
		}
	}

	public static LeaderboardFragment newInstance(int weeksReport) {
		LeaderboardFragment f = new LeaderboardFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        // Stored under the same key that onCreate reads, so newInstance(2) gives m_nLastWeeks = 2
        // after creation.
        args.putInt("m_nLastWeeks", weeksReport);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onLoadFinished(Loader<List<LeaderboardEntry>> loader, List<LeaderboardEntry> items) {
		NetAccessToken token = NetAccessToken.load();
		if (token == null || token.isExpired()) {
			Context context = getActivity();
			if (context != null) {
			    Toast.makeText(context, context.getString(R.string.compete_friends_blocked_toast), Toast.LENGTH_LONG).show();
			}
			setLoading(false);
			return;
		}
		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			Context context = getActivity();
			if (context != null) {
			    Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
			setLoading(false);
			return;
		}
		m_Rankings = items;
		List<LeaderboardEntry> listTopRankings = items;
		FriendCache pals = FriendCache.load(getActivity());
		FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
		setLoading(false);
		DecimalFormat nf = new DecimalFormat("#,###,###");
		if (listTopRankings.size() >= 1) {
			LeaderboardEntry top = listTopRankings.get(0);
			FriendItem rival = pals.findById(top.uid);
			if (rival == null && settings.userId.equals(String.valueOf(top.uid)))
				rival = FriendItem.fromRecord(getActivity(), settings);
			Bitmap sticker = PalsHelper.loadStickerBitmap(getActivity(), rival.userId, rival.gender);
			if ((rival.sharingPermission & 2) != 2)
				sticker = PalsHelper.getPlaceholderAvatar(getActivity(), rival.gender);
			ImageView badge = (ImageView) m_Root.findViewById(R.id.rank_1_badge);
			badge.setVisibility(View.VISIBLE);
			badge.setImageBitmap(sticker);
			TextView txt = (TextView) m_Root.findViewById(R.id.rank_1_name);
			txt.setVisibility(View.VISIBLE);
			txt.setText(this.formatValue(top));
		} else {
			((ImageView) m_Root.findViewById(R.id.rank_1_badge)).setVisibility(View.INVISIBLE);
			((TextView) m_Root.findViewById(R.id.rank_1_name)).setVisibility(View.INVISIBLE);
		}
		if (listTopRankings.size() >= 2) {
			LeaderboardEntry agg = listTopRankings.get(1);
			FriendItem rival = pals.findById(agg.uid);
			if (rival == null && settings.userId.equals(String.valueOf(agg.uid)))
				rival = FriendItem.fromRecord(getActivity(), settings);
			Bitmap sticker = PalsHelper.loadStickerBitmap(getActivity(), rival.userId, rival.gender);
			if ((rival.sharingPermission & 2) != 2)
				sticker = PalsHelper.getPlaceholderAvatar(getActivity(), rival.gender);
			ImageView badge = (ImageView) m_Root.findViewById(R.id.rank_2_badge);
			badge.setVisibility(View.VISIBLE);
			badge.setImageBitmap(sticker);
			TextView txt = (TextView) m_Root.findViewById(R.id.rank_2_name);
			txt.setVisibility(View.VISIBLE);
			txt.setText(this.formatValue(agg));
		} else {
			((ImageView) m_Root.findViewById(R.id.rank_2_badge)).setVisibility(View.INVISIBLE);
			((TextView) m_Root.findViewById(R.id.rank_2_name)).setVisibility(View.INVISIBLE);
		}
		if (listTopRankings.size() >= 3) {
			LeaderboardEntry agg = listTopRankings.get(2);
			FriendItem rival = pals.findById(agg.uid);
			if (rival == null && settings.userId.equals(String.valueOf(agg.uid)))
				rival = FriendItem.fromRecord(getActivity(), settings);
			Bitmap sticker = PalsHelper.loadStickerBitmap(getActivity(), rival.userId, rival.gender);
			if (sticker == null || (rival.sharingPermission & 2) != 2)
				sticker = PalsHelper.getPlaceholderAvatar(getActivity(), rival.gender);
			ImageView badge = (ImageView) m_Root.findViewById(R.id.rank_3_badge);
			badge.setVisibility(View.VISIBLE);
			badge.setImageBitmap(sticker);
			TextView txt = (TextView) m_Root.findViewById(R.id.rank_3_name);
			txt.setVisibility(View.VISIBLE);
			txt.setText(this.formatValue(agg));
		} else {
			((ImageView) m_Root.findViewById(R.id.rank_3_badge)).setVisibility(View.INVISIBLE);
			((TextView) m_Root.findViewById(R.id.rank_3_name)).setVisibility(View.INVISIBLE);
		}
		// set visibility with transition
		setupLayoutTransition();
		((ViewGroup) m_Root.findViewById(R.id.top_rankings)).setVisibility(View.VISIBLE);
		// Sharing needs both a shown rank and a network that is still available at this point.
		m_shareButton.setEnabled(listTopRankings.size() >= 1 && CommonUtils.isNetworkAvailable(getActivity()));
	}

	@Override
	public void onConfirm(int type) {
	}

	@Override
	public void onCancel2(int type) {
	}

	@Override
	public void onShareResult(int type, int result, Object tag) {
		// After a published post, the tag must be a JSON string holding "filePath". That temporary
		// image file is deleted once the success toast is shown.
		if (type == SnsShareFragment.TYPE_PUBLISH_POST) {
			if (result == SnsShareFragment.RESULT_OK) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
				try {
					JSONObject obj = new JSONObject((String)tag);
					String filePath = obj.getString("filePath");
					File f = new File(filePath);
					if (f.exists())
						f.delete();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (type == SnsShareFragment.TYPE_MY_FRIENDS) {
			// For a friend-list result, the tag must be a List of SnsPerson. Ids and names are
			// rebuilt from it in the same order, and then the filtering picker opens.
			if (result == SnsShareFragment.RESULT_OK) {
				m_fbFriendIds.clear();
				m_fbFriendNames.clear();
				List<SnsPerson> friendList = (List<SnsPerson>)tag;
				for (int x = 0; x < friendList.size(); x++) {
					SnsPerson person = friendList.get(x);
					m_fbFriendIds.add(person.id);
					m_fbFriendNames.add(person.name);
				}
				showFacebookFriendDialog();
			}
		}
	}

	@Override
	public void onCancelled(int type) {
	}

	@Override
	public void onConfirmed(int type, boolean[] status) {
		// A null status leaves the previous selection unchanged; otherwise the selection is
		// rebuilt from scratch.
		if (status != null)
			m_fbSelectedFriendIds.clear();
		ArrayList<String> selected = new ArrayList<String>();
		if (status != null) {
			// status is indexed like m_fbFriendNames. That lines up because
			// showFacebookFriendDialog cut both lists to the candidates it passed to the dialog.
			for (int x = 0; x < m_fbFriendNames.size(); x++) {
				if (!status[x])
					continue;
				selected.add(m_fbFriendNames.get(x));
				String analyzedName = m_fbFriendIds.get(x);
				m_fbSelectedFriendIds.add(analyzedName);
			}
		}
		String sNames = "";
		// Joins the chosen names with ", " and leaves no trailing separator after the last one.
		// For example, [Ann, Bo] gives "Ann, Bo".
		for (int x = 0; x < selected.size(); x++) {
			if (x == selected.size() - 1)
				sNames += selected.get(x) + "";
			else
				sNames += selected.get(x) + ", ";
		}
	}
}
