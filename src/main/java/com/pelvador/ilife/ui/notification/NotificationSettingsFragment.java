/*
 * Hosts the master notification switch and, below it, NotificationAppListFragment as a child. The
 * switch state lives in default shared preferences under MA_KEY_NOTIFICATIONS_ENABLE_SETTING and
 * is written as 0 or 1. updateEnableState reads it to set the check box and to show, while the
 * switch is off, a pane over the settings that swallows touches. When the switch is on but
 * NotificationListener is not running, a MessageDialog offers to open the listener settings:
 * confirming opens them, and cancelling turns the switch back off. Permission results are
 * forwarded to the child list, which handles request code 111.
 */
package com.pelvador.ilife.ui.notification;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilib.service.NotificationListener;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.widget.MessageDialog;

public class NotificationSettingsFragment extends Fragment
    implements MessageDialog.MessageDialogListener {
	private static final String TAG = NotificationSettingsFragment.class.getSimpleName();
	private TextView statusText;
	private View rootView;
	/**
	 * The root group whose layout changes are animated; set in onCreateView.
	 */
	private ViewGroup container;
	private LayoutTransition layoutTransition;
	/**
	 * Both controls share clickListener and stay unclickable while a switch change animates; see
	 * updateEnableState.
	 */
	private CheckBox enableCheckBox;
	private Button enableButton;

	/** Show the dialog to ask: go to setting now? */
	private void showAskSettingDialog() {
    // Command 0 ties the dialog's buttons to onConfirm case 0 and to onCancel2. The tag lookup
    // keeps only one dialog open, including after recreation.
    FragmentManager fragmentManager = getChildFragmentManager();
    MessageDialog alertDialog = (MessageDialog) fragmentManager
        .findFragmentByTag("DIALOG_ASK_ACS_SETTING");
    if (alertDialog == null) {
      alertDialog = MessageDialog.newInstance(0,
                                              R.drawable.ic_notifications,
                                              getString(R.string.devices_gps_settings_ask),
                                              getString(R.string.accelerometer_setting_ask),
                                              getString(android.R.string.ok),
                                              getString(android.R.string.cancel));
      alertDialog.show(fragmentManager,
                       "DIALOG_ASK_ACS_SETTING");
    }
	}

	/* Check if the permission is enabled? */
	private void checkNotificationAccess() {
		/* check if the notification access is enabled. */
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Checked only while the switch is on; with it off, a stopped listener needs no prompt.
		int enabled = pref.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);
		if (enabled >= 1) {
			/*
			 * Check if the app is in the notification listener list,
			 * if the app is not in the list, throw the permission dialog.
			 */
		  if(!NotificationListener.isRunning(getActivity())) {
				/* Create dialog to ask: go to setting now? */
			  showAskSettingDialog();
			}
		}
	}

	/**
	 * Adds the list fragment on first creation. If it already exists, for example after the view
	 * is recreated, its loader is restarted instead so it reloads the saved settings, and the
	 * transaction commits empty.
	 */
	private void loadAppListFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    FragmentTransaction transaction = fragmentManager
        .beginTransaction();
    Fragment frag = (NotificationAppListFragment) fragmentManager
        .findFragmentById(R.id.fragment_notifications_setting_app_list);
    if (frag == null) {
      transaction.replace(R.id.fragment_notifications_setting_app_list,
                             NotificationAppListFragment.newInstance());
    } else {
      NotificationAppListFragment f = (NotificationAppListFragment) frag;
      f.restartLoader();
    }
    transaction.commit();
	}
	public static NotificationSettingsFragment newInstance() {
		NotificationSettingsFragment fragment = new NotificationSettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Static, so any screen can show a toast when notifications are switched on but the listener
	 * is not running. The current device name fills the message's placeholder.
	 */
	public static void showStatusToast( Context ctx)
	{
	  SharedPreferences pref = PreferenceManager
        .getDefaultSharedPreferences(ctx);
    if (pref.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0) >= 1) {
        if(!NotificationListener.isRunning(ctx))
        {
          Toast.makeText(ctx, String.format(ctx.getString(R.string.message_notifications_banner), DeviceUtils.getCurrentDeviceName(ctx)), Toast.LENGTH_LONG).show();
        }
    }
	}
	/**
	 * Rebuilds the on/off UI from the stored value. It uses rootView, container, enableCheckBox
	 * and enableButton, so it must not run before onCreateView has set them. Each call makes a new
	 * LayoutTransition whose end callback makes both controls clickable again, releasing the lock
	 * set in clickListener.
	 */
	private void updateEnableState() {
		/* retrieve the enable setting */
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int enabled = pref.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);

		/* update the enable switch */
		CheckBox onOffSwitch = (CheckBox) rootView
				.findViewById(R.id.fragment_notifications_enable);
		onOffSwitch.setChecked(enabled >= 1 ? true : false);

		/*
		 * animate the layout changes, the controls become clickable again
		 * when the transition ends
		 */
		this.layoutTransition = new LayoutTransition();
		layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
      @Override
      public void endTransition(LayoutTransition transition,
                                ViewGroup container,
                                View view,
                                int transitionType) {
        enableCheckBox.setClickable(true);
        enableButton.setClickable(true);
      }

      @Override
      public void startTransition(LayoutTransition transition,
                                  ViewGroup container,
                                  View view,
                                  int transitionType) {
      }
    });
    container.setLayoutTransition(layoutTransition);
		// Each animated layout change runs for 500 ms.
		layoutTransition.setDuration(500);

		ViewGroup disablePane = (ViewGroup) rootView.findViewById(R.id.fragment_notification_settings_setting_pane);

		/* Visibility of the disabled overlay layer */
		disablePane.setVisibility(enabled >= 1 ? View.GONE : View.VISIBLE);

		/*
		 * The disabled overlay layer (clickable never receive touch
		 * event)
		 */
    final boolean isEnabled = enabled >= 1 ? true : false;
		disablePane.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v,
                             MotionEvent event) {
        // Returning true consumes every touch while disabled, so nothing under the pane reacts.
        // While enabled it returns false, and the pane is gone anyway.
        return !isEnabled;
      }
    });
	}

  /**
   * Handle the confirm button of the ask setting dialog.
   */
  @Override
  public void onConfirm(int command) {
    // Only command 0, the ask-setting dialog, is handled; 0 is also passed as the second argument
    // of openListenerSettings.
    switch (command) {
    case 0:
      NotificationListener.openListenerSettings(getActivity(),
                                                0);
      break;
    }
  }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

      // The clickable check works as a lock: a second tap during the layout animation is ignored
      // until endTransition restores clickability.
      if (enableCheckBox.isClickable() && enableButton.isClickable()) {
        enableCheckBox.setClickable(false);
        enableButton.setClickable(false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int enabled = pref.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);
        // Toggles between 0 and 1, and any stored value other than 0 becomes 0. Example: 0 becomes
        // 1, and 1 or 2 becomes 0.
        int newValue = (enabled == 0) ? 1 : 0;

        // The prompt is shown before the value is saved, so cancelling it later runs onCancel2,
        // which overwrites the 1 written below with 0.
        if (!NotificationListener.isRunning(getActivity())
            && newValue >= 1) {
          showAskSettingDialog();
        }
        // commit() writes synchronously, so updateEnableState on the next line reads the new
        // value.
        pref.edit().putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", newValue).commit();
        updateEnableState();

        // Uses the same request code 111 that the child list's result handler acts on.
        if (newValue >= 1) {
          // request permission if user turned item on
          DeviceUtils
              .requestMissingPermissions(getActivity(),
                                         111);
        }
      }
		}
	};

  /**
   * Declining the prompt turns off only the master switch; the per-app settings in preferences are
   * left as they were.
   */
  @Override
  public void onCancel2(int command) {
    /* keep the application list settings, but turn off the switch */
    SharedPreferences pref = PreferenceManager
        .getDefaultSharedPreferences(getActivity());
    pref.edit()
        .putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0)
        .commit();
    updateEnableState();
  }

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, final int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

		// Loads the transition animation here when the base class supplies none; the listener's
		// callbacks do nothing.
		if (animation == null && nextAnim != 0) {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

			if (animation != null) {
				animation.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationEnd(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationStart(Animation animation) {
          }
        });
			}
		}

		return animation;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// disable the action menu search
		MenuItem action = menu.findItem(R.id.action_search);
		if (action != null) {
			action.setVisible(false);
		}
	}

	@Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    setHasOptionsMenu(true);
    /* instantiate the main settings = ON/Setting button */
    rootView = inflater.inflate(R.layout.music_notification_settings,
                                container,
                                false);
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();

    /* initialize the string format */
    statusText = (TextView) rootView.findViewById(R.id.fragment_notifications_setting_status);
    String statusFormat = getString(R.string.label_notifications_setting_activate_on_card);
    /* replace devices and cards with actual names */
    String statusString = DeviceUtils.replaceDeviceNames(getActivity(),
                                                         statusFormat);
    statusText.setText(statusString);

    this.container = ((ViewGroup) rootView.findViewById(R.id.fragment_notification_settings_root));

    /* retrieve the check box and button element */
    enableCheckBox = (CheckBox) rootView.findViewById(R.id.fragment_notifications_enable);
    enableButton = (Button) rootView.findViewById(R.id.fragment_notifications_settings);
    enableButton.setOnClickListener(clickListener);
    enableCheckBox.setOnClickListener(clickListener);

    /* update the enable state */
    updateEnableState();

    return rootView;
	}

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // Forwards permission results to the child list, which acts on code 111 and may show the
    // settings dialog. Nothing happens if the child is absent.
    NotificationAppListFragment frag = (NotificationAppListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_notifications_setting_app_list);
    if(frag != null) {
      frag.onRequestPermissionsResult(requestCode,
                                      permissions,
                                      grantResults);
    }
  }

	@Override
	public void onResume() {
		/* change the title of this fragment */
    MainActivity activity = (MainActivity) getActivity();
    // The cast requires the host activity to be MainActivity.
    activity.updateActionBar(false,
                             "");
		// Refreshes the switch on every return, since the stored value or the listener state may
		// have changed elsewhere, then prompts if the listener is still not running.
		updateEnableState();
		checkNotificationAccess();
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs only once the view exists, because the child fragment is placed in a container
		// inside rootView.
		loadAppListFragment();
		super.onViewCreated(view, savedInstanceState);
	}
}
