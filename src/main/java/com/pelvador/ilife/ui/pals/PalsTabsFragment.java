/*
 * Builds the pals screen with two tabs, achievements and team competitions, in a pager whose tab
 * buttons and tab titles it keeps in step. A network receiver lives as long as the fragment; while
 * the fragment is resumed, it shows a retry banner when the connection is down. onPalsCountChanged
 * shows or hides a banner for small friend lists. When the access token is missing or expired, it
 * instead broadcasts a token-expired command and shows a toast. A dismissed agreement with id 0
 * and no consent saves a null token and asks a parent PalsPageFragment to refresh.
 */
package com.pelvador.ilife.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import app.util.CommonUtils;
import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.ViewPagerEx;
import com.pelvador.ilife.widget.WebAgreementDialogFragment;

public class PalsTabsFragment extends Fragment implements ChoiceDialogFragment.SelectionCallback ,
PalsFollowsFragment.PalsCountListener, StreetViewReceiver.StreetViewListener ,
        WebAgreementDialogFragment.OnAgreementDismissListener{

    private static final String TAG = PalsTabsFragment.class.getSimpleName();

    private View rootView;
    private ViewGroup rootGroup;
    private TabsPagerAdapter pagerAdapter;
    private ViewPagerEx viewPager;
    /**
     * Index of the chosen tab: 0 for achievements, 1 for teams. It is read from the mCurPage
     * argument and written only by the tab buttons.
     */
    private int currentPage;
    /**
     * True between onResume and onPause. Network broadcasts outside that span are ignored, and
     * onResume reads the state again instead.
     */
    private boolean resumed;
    private LayoutTransition layoutTransition;
    /**
     * Last known connectivity. Each new reading is compared with it, so the banner changes only
     * when the state flips.
     */
    private boolean networkReady;

    private FitnessPalsSettings settings;

    private StreetViewReceiver networkReceiver;

    public static PalsTabsFragment newInstance(int curPage) {
        PalsTabsFragment fragment = new PalsTabsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mCurPage", curPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void registerNetworkReceiver() {
        // The null check keeps a single registration even if onCreateView runs again for a new
        // view, since the receiver is removed only in onDestroy.
        if (networkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver gets this fragment as its StreetViewListener.
            networkReceiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(networkReceiver, intentFilter);
        }
    }

    private void resetLayoutTransition() {
        // A fresh 500 ms transition on the root makes the following show or hide of the banner
        // animate.
        layoutTransition = new LayoutTransition();
        rootGroup.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Ids not found in the layout are ignored. Hidden views are set to GONE, so they take no
     * space.
     */
    private void setViewVisibility(boolean visible, int vid) {
        ViewGroup banner = rootView.findViewById(vid);
        if (banner == null) {
            return;
        }

        // show or hide
        banner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void updateTabColors(int index) {
        Logger.log(TAG, "updateCurrentPage -> " + index);
        // Position i in this array matches pager page i. Example: index 1 gives group in bold with
        // the title colour and achievement in plain type with the disabled colour. An index
        // outside 0..1 dims both.
        int[] textviewIds = {R.id.achievement, R.id.group};
        Resources res = getActivity().getResources();
        for (int i = 0; i < textviewIds.length; i++) {
            TextView textview = (TextView) rootView.findViewById(textviewIds[i]);
            textview.setTextColor((i == index) ? res.getColor(R.color.pals_message_title_color) : res.getColor(R.color.pals_message_title_color_disabled));
            textview.setTypeface((i == index) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    @Override
    public void onSelectionCancelled(int id, String tag) {

    }

    /**
     * Choice 0 opens friend management with request code 301, and the result comes back through
     * onActivityResult. Choice 1 opens the profile screen. Other values do nothing.
     */
    @Override
    public void onSelectionItemChosen(int id, int which, String tag) {
        if (which == 0) {
            Intent intent = new Intent(getActivity(), FriendManagementActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent, 301);
        } else if (which == 1) {
            // The profile screen runs in its own host, FitnessPalsSettingsActivity (it sets that host's action bar).
            startActivity(new Intent(getActivity(), FitnessPalsSettingsActivity.class));
        }
    }

    @Override
    public void onStreetViewUpdate() {
        // Example: if networkReady is true and a broadcast reports no connection, networkReady
        // becomes false and the retry banner appears. A second broadcast with the same state
        // changes nothing.
        boolean connected = CommonUtils.isNetworkConnected(getActivity());

        if (resumed && connected != networkReady) {
            networkReady = connected;
            resetLayoutTransition();
            setViewVisibility(!networkReady, R.id.retry_banner);
        }
    }

    @Override
    public void onPalsCountChanged(int size) {
        boolean show = false;
        ViewGroup banner = null;
        // A missing or expired token ends the call before the banner is touched. The broadcast and
        // the toast need an attached activity, so they are skipped when getActivity returns null.
        NetAccessToken token = NetAccessToken.load();
        if (token == null || token.isExpired()) {

            Context context = getActivity();
            if (context != null) {
                // The action is the app's broadcast domain string followed by PALS_ACTION_COMMAND.
                // It is sent only within the app through LocalBroadcastManager, with Token_expired
                // set to true.
                String action =  getString(R.string.broadcast_domain) + "PALS_ACTION_COMMAND";
                Intent intent = new Intent(action);
                intent.putExtra("Token_expired", true);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                Toast.makeText(context, context.getString(R.string.session_expired_text), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Example: a size of 0 or 1 shows the banner, and a size of 2 or more hides it.
        if (size > 1) {
            show = false;
        } else {
            show = true;
        }

        // the banner is shown only while there is at most one pal
        banner = (ViewGroup) rootView.findViewById(R.id.few_pals_banner);
        if (banner != null) {
            banner.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // The click handler is attached only when the banner is shown and present in the layout.
        if (show && banner != null) {
            // add click handler for this banner
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), "Not implement yet!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onAgreementDismissed(int id, boolean agree) {
        // Only agreement id 0 is handled, and only a refusal acts: the token is saved as null. A
        // parent that is not a PalsPageFragment gets no refresh.
        if (id == 0) {
            if (!agree) {
                NetAccessToken.load();
                NetAccessToken.save(null);

                Fragment fragment = getParentFragment();
                if (fragment instanceof PalsPageFragment) {
                    ((PalsPageFragment)fragment).refreshContent();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each child fragment is handed the result, including request 301 from
        // onSelectionItemChosen. An exception from one child is swallowed so the others still
        // receive it.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    // skip if forwarding error
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = FitnessPalsSettings.load(getActivity());

        // Without a bundle, currentPage stays 0. A bundle without mCurPage also gives 0 through
        // the default of getInt.
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentPage = bundle.getInt("mCurPage");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This screen adds no options menu items.
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.pals_tabs_fragment, container, false);
        // The layout is shared with the club screens (TeamManageTabsFragment), whose tabs, pager and buttons have no page here.
        for (int id : new int[]{R.id.pals_tab, R.id.team_tab, R.id.pager, R.id.pals_tab_button, R.id.team_tab_button}) rootView.findViewById(id).setVisibility(View.GONE);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootGroup = (ViewGroup) rootView;
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());
        viewPager = rootView.findViewById(R.id.viewPagerTabs);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 is at least the page count minus one, so both tab pages are kept once they
        // have been built.
        viewPager.setOffscreenPageLimit(2);
        // Swiping styles the tabs through onPageSelected but does not change currentPage.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }
        });

        // Each button sets currentPage, moves the pager and styles the tabs directly, without
        // waiting for the page listener.
        Button button = (Button) rootView.findViewById(R.id.achievement_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 0;
                viewPager.setCurrentItem(currentPage);
                updateTabColors(currentPage);
            }
        });

        button = (Button) rootView.findViewById(R.id.group_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 1;
                viewPager.setCurrentItem(currentPage);
                updateTabColors(currentPage);
            }
        });

        // The tabs are styled here as well, since selecting the page the pager already shows need
        // not report a page change.
        viewPager.setCurrentItem(currentPage);
        updateTabColors(currentPage);

        // Registered for the whole life of the fragment, not only while it is resumed. The
        // connectivity reading taken afterwards is the baseline that onStreetViewUpdate compares
        // against.
        registerNetworkReceiver();
        networkReady = CommonUtils.isNetworkConnected(getActivity());

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // Matches the registration in onCreateView. The method clears the field, so a second call
        // does nothing.
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here on, network broadcasts are ignored until onResume.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // The host must be a MainActivity, or the cast throws. The banner is set from a fresh
        // reading because changes while paused were ignored.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.updateActionBar(false, "");

        networkReady = CommonUtils.isNetworkConnected(getActivity());
        setViewVisibility(!networkReady, R.id.retry_banner);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Supplies the two tab pages. With a count of 2 the pager asks only for positions 0 and 1, so
     * it never receives the null default.
     */
    public class TabsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public TabsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;

            switch (i) {
                case 0:
                    fragment = AchievementFragment.newInstance();
                    break;
                case 1:
                    fragment = TeamCompetitionListFragment.newInstance();
                    break;
                default:
                    fragment = null;
                    break;
            }

            return fragment;
        }
    }
}
