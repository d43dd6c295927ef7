/*
 * Shows and edits which items the watch's remote display shows, in what order, and how often it
 * repeats, and syncs that setup to the device. The working config lives in displaySetting, and
 * every change path updates it. Child fragments edit it through toggleItem or by handing back a
 * reordered copy. The repeat controls save it to preferences. A step wizard swaps it out and
 * restores it. The modified flag records unsynced changes. It controls whether the toolbar sync
 * item is shown, and it makes back, home and page switches open a prompt to sync first. Syncing
 * runs through a BleConnectDialog, which reads the item mask from getProfile and reports back
 * through onResultCode. onCreate must load the config and firmware version before onCreateView,
 * because onCreateView uses them to decide whether reordering is offered.
 */
package com.pelvador.ilife.ui.steps;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.DisplayItem;
import com.pelvador.ilib.RemoteDisplayConfig;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.BaseDateFragment;
import com.pelvador.ilife.ui.BleConnectDialog;
import com.pelvador.ilife.ui.ChoiceDialog;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.NumberedListDialog;
import com.pelvador.ilife.ui.StatusReceiver2;
import com.pelvador.ilife.ui.workout.WorkoutPreferences;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as host and callback target for the message, connect, numbered-list and choice dialogs and
 * for the step wizard, so most public methods are entry points called by those children.
 */
public class RemoteDisplayFragment extends BaseDateFragment implements
    MessageDialog.MessageDialogListener, StepHostFragment.StepHostListener,
    BleConnectDialog.DialogHost,
    NumberedListDialog.NumberedListCallback, ChoiceDialog.ChoiceCallback
{
    private static final String TAG5 = RemoteDisplayFragment.class.getSimpleName();
    public static int RESULT_NONE = 0, RESULT_ONE = 1, RESULT_TWO = 2;
    /**
     * Dialog ids passed to MessageDialog.newInstance; onConfirm and onCancel2 compare against them
     * to tell the ask-to-sync prompt apart from the sync error notice.
     */
    private static int ACTION_NONE = 0,
        DIALOG_SYNC_SETTING = 1, ACTION_SECOND = 2, DIALOG_SYNC_ERROR = 3;
    private TextView titleText;
    private View rootView;
    private ViewGroup mainContainer;
    private ViewGroup topContainer, middleContainer, bottomContainer;
    private Button syncButton, editButton, intervalButton;
    private CheckBox syncCheckBox, displayCheckBox;
    private StatusReceiver2 receiver;
    /**
     * True when the config differs from what was last synced; seeded from MainActivity's
     * sync-pending flag, and it decides whether the toolbar sync item shows and whether leaving
     * asks to sync.
     */
    private boolean modified;
    /**
     * editMode is true while the reorder ImageFragment is shown; reorderEnable becomes true only
     * when the firmware is newer than the reorder threshold checked in onCreateView.
     */
    private boolean editMode, reorderEnable;
    /**
     * Set between attachProfile and onFinished while the wizard runs; during that time toggles do
     * not mark the config modified, the back key is consumed and the action bar title is left
     * alone.
     */
    private boolean inProgress = false;
    /**
     * Target page recorded by canSwitchTo when a switch is held back for the sync prompt; kept
     * across recreation through the saved state.
     */
    private int backPosition = MainActivity.FUN_DASHBOARD;
    private LayoutTransition topTransition, middleTransition, bottomTransition, editTransition;
    /**
     * backupSetting holds a copy of the config taken when the wizard starts, so a cancelled wizard
     * can put it back.
     */
    private RemoteDisplayConfig displaySetting, backupSetting;
    /**
     * Stays null when WatchSettings has no version info, and then onCreateView skips the reorder
     * firmware check entirely.
     */
    private String firmwareVersion;

    /**
     * Style devices get the bottom-container layout; everything else gets the item-selection
     * panels and child fragment.
     */
    private boolean isDisplayEnabled() {
        WatchSettings ws = WatchSettings.getInstance(getActivity());
        return RemoteDisplayConfig.isStyleDevice(ws);
    }

    /**
     * Swaps the content slot between the reorder ImageFragment, tagged REORDER so the edit button
     * can find it, and the SelectionFragment. In normal mode an existing SelectionFragment is
     * updated in place rather than replaced. The transaction is committed even when no replace was
     * queued.
     */
    private void updateChildFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment cf = fm.findFragmentById(R.id.content);
        if (editMode) {
            if (reorderEnable) editButton.setVisibility(View.INVISIBLE);
            if (cf == null || cf instanceof SelectionFragment) {
                // The child receives the config as its string form, the same form saved in
                // onSaveInstanceState.
                Fragment fragment = ImageFragment.newInstance(displaySetting.toString());
                ft.replace(R.id.content, fragment, "REORDER");
            }
        } else {
            editButton.setText(R.string.edit);
            if (reorderEnable) editButton.setVisibility(View.VISIBLE);
            if (cf == null || cf instanceof ImageFragment) {
                SelectionFragment sf = SelectionFragment.newInstance(displaySetting.toString());
                ft.replace(R.id.content, sf);
            } else if (cf instanceof SelectionFragment) {
                SelectionFragment sf = (SelectionFragment) cf;
                sf.updateSetting(displaySetting.toString());
            }
        }
        ft.commit();
    }

    /**
     * Arguments are set to an empty bundle; the fragment itself reads nothing from them.
     */
    public static RemoteDisplayFragment newInstance() {
        RemoteDisplayFragment temp = new RemoteDisplayFragment();
        temp.setArguments(new Bundle());
        return temp;
    }

    /**
     * Looks the dialog up by tag first so repeated back presses don't stack prompts. Its
     * DIALOG_SYNC_SETTING id routes the answers: onConfirm opens the sync dialog, onCancel2 saves
     * locally and leaves.
     */
    private void showAskSyncDialog() {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_SYNC_SETTING");
        if (dialog == null) {
            dialog = MessageDialog.newInstance(DIALOG_SYNC_SETTING, R.drawable.ic_dialog_alert_holo_light,
                getString(R.string.remote_display), getString(R.string.exit_with_change),
                getString(android.R.string.ok), getString(R.string.cancel));
            dialog.show(fm, "DIALOG_ASK_SYNC_SETTING");
        }
    }

    /**
     * The null check prevents double registration; onPause unregisters and nulls the field so each
     * onResume registers once. The listener reloads modified from MainActivity's pending flag and,
     * for event 2, rebuilds the menu so the sync item's visibility follows.
     */
    private void registerDisplayReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StatusReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            receiver = new StatusReceiver2(new StatusReceiver2.StatusListener() {
                @Override
                public void onStatusChanged(int event) {
                    modified = ((MainActivity) getActivity()).isSyncPending();

                    if (event == 2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * Installs a fresh 500 ms transition on the main container each time edit mode toggles, so
     * hiding or showing panel5 animates.
     */
    private void enableLayoutAnimation() {
        editTransition = new LayoutTransition();
        mainContainer.setLayoutTransition(editTransition);
        editTransition.setDuration(500);
    }

    /**
     * The wizard is added under the tag RDSWIZARD, which hasPendingChanges, onCreateOptionsMenu
     * and onOptionsItemSelected look up to hand control to it while it is present.
     */
    private void showRdsWizard() {
        StepHostFragment hostFragment = StepHostFragment.newInstance(displaySetting.toString());
        hostFragment.addToFragment(this, R.id.container, "RDSWIZARD");
    }

    /**
     * Tag lookup keeps a single connect dialog. As its DialogHost, this fragment supplies the
     * device settings through getProfile and gets the outcome through onResultCode.
     */
    private void showConfigDialog() {
        FragmentManager fm = getChildFragmentManager();
        BleConnectDialog dialog = (BleConnectDialog)
            fm.findFragmentByTag("DIALOG_CONFIG");
        if(dialog == null) {
            dialog = BleConnectDialog.newInstance(
                getActivity().getString(R.string.sync_watch));
            dialog.show(fm, "DIALOG_CONFIG");
        }
    }

    /**
     * Any nonzero state counts as shown and flips to 0; for example a state of 2 becomes 0, and 0
     * becomes 1. Toggles made while the wizard runs change the item but do not set modified;
     * onFinished decides that instead.
     */
    private void toggleItem(int pos) {
        DisplayItem item = displaySetting.getItem(pos);
        if (item.state == 0) {
            item.state = 1;
        } else {
            item.state = 0;
        }
        if (!inProgress) {
            modified = true;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Clearing the field lets registerDisplayReceiver register again on the next resume.
     */
    private void unregisterDisplayReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Style devices show only the bottom container; other devices show panel1 and the top
     * container, and only then is the selection or reorder child fragment built.
     */
    private void updateLayoutVisibility() {
        boolean enabled = isDisplayEnabled();

        RelativeLayout rl = rootView.findViewById(R.id.panel1);
        FrameLayout fl2 = rootView.findViewById(R.id.top_container);
        FrameLayout fl3 = rootView.findViewById(R.id.bottom_container);
        rl.setVisibility(enabled ? View.GONE : View.VISIBLE);
        fl2.setVisibility(enabled ? View.GONE : View.VISIBLE);
        fl3.setVisibility(enabled ? View.VISIBLE : View.GONE);

        if (! enabled) updateChildFragment();
    }

    /**
     * Reads the on/off state from WorkoutPreferences.remoteDisplay and rebuilds the panels to
     * match. The transitions are recreated on every call.
     */
    private synchronized void updateSyncViews() {
        WorkoutPreferences ws = WorkoutPreferences.load(getActivity());
        boolean enabled = ws.remoteDisplay;

        ((CheckBox) rootView.findViewById(R.id.sync_checkbox)).setChecked(enabled);
        topTransition = new LayoutTransition();
        topTransition.addTransitionListener(new LayoutTransition.TransitionListener()
        {
            @Override
            public void startTransition(LayoutTransition transition,
                                        ViewGroup container, View view, int transitionType)
            {
            }

            // Re-enables the two sync controls that syncClickListener disabled, so the toggle
            // cannot fire again while the panel is still animating.
            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container,
                                      View view, int transitionType)
            {
                syncCheckBox.setClickable(true);
                syncButton.setClickable(true);
            }
        });
        topContainer.setLayoutTransition(topTransition);
        topTransition.setDuration(500);
        View v1 = rootView.findViewById(R.id.panel2);
        // When sync is off the cover panel is shown, and its touch listener returns true,
        // swallowing touches so the controls beneath can't be used; when sync is on the panel is
        // gone and the listener returns false.
        v1.setVisibility(enabled ? View.GONE : View.VISIBLE);
        v1.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return !enabled;
            }
        });

        middleTransition = new LayoutTransition();
        middleTransition.addTransitionListener(new LayoutTransition.TransitionListener()
        {
            @Override
            public void startTransition(LayoutTransition transition,
                                        ViewGroup container, View view, int transitionType)
            {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container,
                                      View view, int transitionType)
            {

            }
        });
        middleContainer.setLayoutTransition(middleTransition);
        middleTransition.setDuration(500);
        v1 = rootView.findViewById(R.id.panel3);
        v1.setVisibility(enabled ? View.GONE : View.VISIBLE);
        v1.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return !enabled;
            }
        });
        // The bottom panel and its animation exist only in the style-device layout, so they are
        // set up only in that case.
        if (isDisplayEnabled()) {
            bottomTransition = new LayoutTransition();
            bottomTransition.addTransitionListener(new LayoutTransition.TransitionListener()
            {
                @Override
                public void startTransition(LayoutTransition transition,
                                            ViewGroup container, View view, int transitionType)
                {
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container,
                                          View view, int transitionType)
                {

                }
            });
            bottomContainer.setLayoutTransition(bottomTransition);
            bottomTransition.setDuration(500);
            v1 = rootView.findViewById(R.id.panel4);
            v1.setVisibility(enabled ? View.GONE : View.VISIBLE);
            v1.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return !enabled;
                }
            });
        }

        // The edit button is shown only when sync is on and the firmware allows reordering; when
        // reordering is off the button keeps whatever visibility onCreateView gave it.
        if (reorderEnable) {
            editButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Reads repeatEnabled from the saved config rather than from displaySetting, so callers must
     * save before calling, as displayClickListener does. The checkbox and interval button it
     * re-enables were disabled by displayClickListener. No animation is involved here, so they are
     * re-enabled right away.
     */
    private synchronized void updateRepeatViews() {
        WorkoutPreferences ws = WorkoutPreferences.load(getActivity());
        RemoteDisplayConfig rdc = RemoteDisplayConfig.load(getContext());
        boolean enabled = rdc.repeatEnabled;

        ((CheckBox) rootView.findViewById(R.id.display_checkbox)).setChecked(enabled);

        TextView label = rootView.findViewById(R.id.interval_text);
        // Blue when repeating is on, grey when off, matching the interval button's enabled state.
        label.setTextColor(Color.parseColor(enabled ? "#3F48CC" : "#AAAAAA"));

        displayCheckBox.setClickable(true);
        intervalButton.setClickable(true);
        intervalButton.setEnabled(enabled);
    }

    private void updateIntervalText() {
        TextView label = rootView.findViewById(R.id.interval_text);
        // repeatHalfSecs counts half seconds, so a value of 5 shows as "2.5" followed by the
        // seconds label.
        String s = String.format("%.1f %s", 0.5f * displaySetting.repeatHalfSecs,
            getString(R.string.sec));
        label.setText(s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                try {
                    fragment.onActivityResult(
                        requestCode, resultCode, data);
                } catch(Exception ex) {
                }
            }
        }
    }

    @Override
    public void onItemChecked(int id) {
        toggleItem(id);
    }

    @Override
    public DeviceSettings getProfile()
    {
        iLifeApp app = (iLifeApp) getActivity().getApplication();
        DeviceSettings ds = app.getDeviceManager().buildWatchInfo();
        long items = 0;

        // bit i is set for each item that is displayed
        for(int i = 0; i < displaySetting.getItemCount(); i ++) {
            DisplayItem it = displaySetting.items.get(i);
            if(it.state >= 1) {
                items |= (long) Math.pow(2, i);
            }
        }

        ds.setRsItemsMask(items);
        return ds;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void attachProfile(RemoteDisplayConfig setting) {
        backupSetting = new RemoteDisplayConfig(displaySetting);
        inProgress = true;
        displaySetting = setting;
        getView().findViewById(R.id.temp_layout).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean hasPendingChanges()
    {
        Fragment f = getChildFragmentManager().findFragmentByTag("RDSWIZARD");
        if (f instanceof BaseDateFragment)
            return ((BaseDateFragment) f).hasPendingChanges();

        if (editMode) {
            editButton.performClick();
            return true;
        }
        if (modified) {
            showAskSyncDialog();
            return true;
        }
        return false;
    }

    @Override
    public boolean canSwitchTo(int position)
    {
        if (modified) {
            backPosition = position;
            showAskSyncDialog();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResultCode(int code) {
        if (code == 0) {
            // save settings
            RemoteDisplayConfig.saveToPreferences(getActivity(), displaySetting);
            modified = false;
            getActivity().invalidateOptionsMenu();
            ((MainActivity) getActivity()).setSyncPending(false);
        } else if (code == BleConnectDialog.STEP_WAIT) {
            FragmentManager fm = getChildFragmentManager();
            MessageDialog dialog =
                (MessageDialog) fm.findFragmentByTag(
                    "DIALOG_WRITE_ERROR_IN_SYNC");
            if(dialog == null) {
                dialog = MessageDialog.newInstance(
                    DIALOG_SYNC_ERROR, R.drawable.ic_dialog_alert_holo_light,
                    getString(R.string.remote_display), getString(R.string.sync_try_again),
                    getString(android.R.string.ok), null);
                dialog.show(fm, "DIALOG_WRITE_ERROR_IN_SYNC");
            }
        } else {
            FragmentManager fm = getChildFragmentManager();
            NumberedListDialog dialog =
                (NumberedListDialog)fm.findFragmentByTag("DIALOG_WRITE_ERROR");
            if(dialog == null) {
                ArrayList<String> msg = new ArrayList<>();
                msg.add(DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.sync_failed1)));
                msg.add(getActivity().getString(R.string.sync_diff_app));
                msg.add(DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.sync_failed2)));
                if (code == BleConnectDialog.STEP_DONE) {
                    msg.add(getActivity().getString(R.string.sync_canceled));
                }
                dialog = NumberedListDialog.newInstance(
                    getActivity().getString(R.string.failed_sync), msg);
                dialog.show(fm, "DIALOG_WRITE_ERROR");
            }
        }
    }

    @Override
    public void onCancelled(int id) {}

    @Override
    public void onConfirm(int id) {
        if (id != ACTION_NONE) {
            if (id == DIALOG_SYNC_SETTING || id == ACTION_SECOND) {
                showConfigDialog();
            }
        }
    }

    @Override
    public void onCancel2(int id) {
        if (id == DIALOG_SYNC_SETTING) {
            RemoteDisplayConfig.saveToPreferences(getActivity(), displaySetting);
            ((MainActivity) getActivity()).setSyncPending(true);
            ((MainActivity) getActivity()).popBackStack();
        }
    }

    @Override
    public void onItemToggled(int index) {
        toggleItem(index);
    }

    @Override
    public void onSettingChanged(int settings) {

    }

    @Override
    public void notifyProfileChanged(RemoteDisplayConfig profile) {
        displaySetting = profile;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modified = ((MainActivity) getActivity()).isSyncPending();

        if (savedInstanceState == null) {
            displaySetting = RemoteDisplayConfig.load(getActivity());
            reorderEnable = false;
            editMode = false;
        } else {
            String str = savedInstanceState.getString("mRemoteDisplaySetting");
            displaySetting = RemoteDisplayConfig.parse(getContext(), str);
            modified = savedInstanceState.getBoolean("mIsModify");
            backPosition = savedInstanceState.getInt("m_backPosition");
            editMode = savedInstanceState.getBoolean("mIsEditMode");
            reorderEnable = savedInstanceState.getBoolean("mReorderEnable");
        }

        WatchSettings ws = WatchSettings.getInstance(getContext());
        WatchSettings.DeviceVersionInfo dvi = ws.getVersionInfo();
        if (dvi != null) {
            firmwareVersion = dvi.fwVersion;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim)
    {
        Animation anim = super.onCreateAnimation(transit,
            enter, nextAnim);

        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
            }
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.toolbar_sync);
        if (item != null) {
            item.setVisible(modified);
        }

        Fragment f = getChildFragmentManager().findFragmentByTag("RDSWIZARD");
        if (f != null && item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_remote_display, container,
            false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        mainContainer = rootView.findViewById(R.id.root_container);

        titleText = rootView.findViewById(R.id.titlebar_text);
        titleText.setText(DeviceUtils.replaceDeviceNames(getActivity(),
            getString(R.string.remote_display_storyboard)));

        syncCheckBox = rootView.findViewById(R.id.sync_checkbox);
        syncButton = rootView.findViewById(R.id.sync_button);
        displayCheckBox = rootView.findViewById(R.id.display_checkbox);
        intervalButton = rootView.findViewById(R.id.interval_button);

        syncButton.setOnClickListener(syncClickListener);
        syncCheckBox.setOnClickListener(syncClickListener);
        displayCheckBox.setOnClickListener(displayClickListener);
        intervalButton.setOnClickListener(intervalClickListener);

        topContainer = rootView.findViewById(R.id.top_container);
        middleContainer = rootView.findViewById(R.id.middle_container);
        bottomContainer = rootView.findViewById(R.id.bottom_container);

        editButton = rootView.findViewById(R.id.edit_cancel);
        // Toggles edit mode with an animated hide or show of panel5. When leaving edit mode, the
        // reordered config is taken from the REORDER fragment before updateChildFragment. That way
        // the SelectionFragment is given the new order. A null result keeps the old config.
        editButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                editMode = !editMode;
                ViewGroup v = rootView.findViewById(R.id.panel5);

                enableLayoutAnimation();
                v.setVisibility(editMode ? View.GONE : View.VISIBLE);

                FragmentManager fm = getChildFragmentManager();
                Fragment f = fm.findFragmentByTag("REORDER");

                if (!editMode && f instanceof ImageFragment) {
                    ImageFragment ddf = (ImageFragment) f;
                    RemoteDisplayConfig newst = ddf.getDisplaySetting();
                    if (newst != null)
                        displaySetting = newst;
                }

                updateChildFragment();
            }
        });

        // These run before the firmware check below, so updateSyncViews sees reorderEnable as
        // restored in onCreate rather than the value set here.
        updateSyncViews();
        updateRepeatViews();

        FrameLayout fl = rootView.findViewById(R.id.middle_container);
        if (fl != null && this.firmwareVersion != null) {
            // firmware up to 1.0.1610.10P cannot reorder the items
            int r = JPodProfile.compareVersions(
                this.firmwareVersion, "1.0.1610.10P");
            // A comparison result of zero or less means the reorder section, its label and the
            // edit button are removed and edit mode is forced off; a greater result enables
            // reordering.
            if (r <= 0) {
                fl.setVisibility(View.GONE);
                rootView.findViewById(R.id.tv_rds51).setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editMode = false;
            } else {
                reorderEnable = true;
            }
        }

        updateIntervalText();

        Button reset2FactoryButton = rootView.findViewById(R.id.reset_button);
        reset2FactoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRdsWizard();
            }
        });

        // Runs after editMode and reorderEnable are final, so the child fragment built here
        // matches them.
        updateLayoutVisibility();

        WorkoutPreferences ws = WorkoutPreferences.load(getActivity());
        if (!ws.remoteDisplay)
            editButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("RDSWIZARD");

        if (fragment != null) {
            if (fragment.onOptionsItemSelected(item))
                return true;
        }

        if (item.getItemId() == android.R.id.home) {
            if (editMode) {
                editButton.performClick();
                return true;
            }

            if (modified) {
                showAskSyncDialog();
                return true;
            }

        } else if (item.getItemId() == R.id.toolbar_sync) {
            showConfigDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        unregisterDisplayReceiver();
        rootView.setOnKeyListener(null);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (!inProgress) {
            ((MainActivity) getActivity()).setupActionBar(true,
                getString(R.string.implement_display));
        }
        registerDisplayReceiver();

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                rootView.setOnKeyListener(keyListener);
            }
        }, 300);

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mIsModify", modified);
        outState.putInt("m_backPosition", backPosition);
        outState.putString("mRemoteDisplaySetting", displaySetting.toString());
        outState.putBoolean("mIsEditMode", editMode);
        outState.putBoolean("mReorderEnable", reorderEnable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSelected(int kind, int position)
    {
        if (kind == 0) {
            final float[] repeat = new float[]{1.0f, 1.5f, 2.0f, 2.5f, 3.0f};

            // Copies the current config before changing the repeat time, so any edits held only in
            // memory are kept.
            displaySetting = new RemoteDisplayConfig(displaySetting);
            displaySetting.setRepeatSeconds(repeat[position]);
            RemoteDisplayConfig.saveToPreferences(getContext(), displaySetting);
            modified = true;
            getActivity().invalidateOptionsMenu();
            updateIntervalText();
        }
    }

    @Override
    public void onConfirmed() {
        showConfigDialog();
    }

    @Override
    public void onFinished(RemoteDisplayConfig profile, boolean canceled) {
        if (canceled) {
            displaySetting = backupSetting;
        } else {
            displaySetting = profile;
            modified = true;
            getActivity().invalidateOptionsMenu();
        }

        backupSetting = null;
        inProgress = false;
        getView().findViewById(R.id.temp_layout).setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Shared by the sync checkbox and button; both must be clickable, and both are made
     * unclickable until the top transition ends, so a double tap toggles only once. The preference
     * is flipped and saved, and turning sync off closes edit mode first.
     */
    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (syncCheckBox.isClickable() && syncButton.isClickable()) {
                syncCheckBox.setClickable(false);
                syncButton.setClickable(false);
                WorkoutPreferences ws = WorkoutPreferences.load(getActivity());
                ws.remoteDisplay = !ws.remoteDisplay;
                WorkoutPreferences.save(getActivity(), ws);
                if (!ws.remoteDisplay && editMode) {
                    editButton.callOnClick();
                }
                updateSyncViews();
            }
        }
    };

    /**
     * Uses clickability as a latch like the sync listener. It toggles repeat, saves before calling
     * updateRepeatViews because that method reads the saved config, and marks the change unsynced.
     */
    private View.OnClickListener displayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (displayCheckBox.isClickable() && intervalButton.isClickable()) {
                displayCheckBox.setClickable(false);
                intervalButton.setClickable(false);
                displaySetting.setRepeatEnabled(
                    !displaySetting.isRepeatEnabled());
                RemoteDisplayConfig.saveToPreferences(getActivity(), displaySetting);
                modified = true;
                getActivity().invalidateOptionsMenu();
                updateRepeatViews();
            }
        }
    };

    /**
     * Opens the chooser only while repeat is enabled. It builds the five labels 1.0 to 3.0 in 0.5
     * steps, which add up exactly in float, so the loop runs five times. The preselected index is
     * the choice whose half-second count equals the saved value; for example a saved 4 matches f =
     * 2.0 at index 2. If nothing matches, index 1 (1.5) is preselected.
     */
    private View.OnClickListener intervalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (displayCheckBox.isClickable() && intervalButton.isClickable()) {
                if (displaySetting.isRepeatEnabled()) {
                    RemoteDisplayConfig rds = RemoteDisplayConfig.load(getContext());
                    String[] items = new String[5];
                    int index = 1, j = 0;
                    for (float f = 1.0f; f <= 3.0f; f += 0.5f) {
                        if ((int) (2 * f) == rds.repeatHalfSecs)
                            index = j;
                        items[j++] = String.format("%.1f %s", f, getString(R.string.sec));
                    }
                    FragmentManager fm = getChildFragmentManager();
                    if (fm.findFragmentByTag("SELECT_REPEAT_SEC") == null) {
                        DialogFragment fragment =
                            ChoiceDialog.newInstance(
                                0,
                                index,
                                getString(R.string.display_secs),
                                null,
                                items);
                        fragment.setCancelable(false);
                        fragment.show(fm, "SELECT_REPEAT_SEC");
                    }
                }
            }
        }
    };

    /**
     * On key release, edit mode is closed first for any key. The back key is then consumed while
     * the wizard runs, and opens the sync prompt when changes are unsynced; otherwise the event
     * passes on.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int code, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (editMode) {
                    editButton.performClick();
                    return true;
                }

                if (code == KeyEvent.KEYCODE_BACK) {
                    if (inProgress)
                        return true;

                    if (modified) {
                        showAskSyncDialog();
                        return true;
                    }
                }
            }
            return false;
        }
    };
}
