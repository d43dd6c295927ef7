/*
 * Shows the eleven notification categories as a checkable list and saves each change. Items come
 * from NotificationAppsLoader under loader id 101: onActivityCreated builds the adapter and starts
 * the load, and onLoadFinished fills the adapter and drops uninstalled packages from category 9. A
 * row tap either opens AppPickerDialog for the rows marked in itemConfig, or flips bit 0 of the
 * item's flag and saves it by position through ConfigKeys.save. Switching on category 0 or 2 can
 * also request runtime permissions with request code 111. Picker results come back through the
 * SelectionListener callbacks, which rewrite the item's package list and its on bit.
 */
package com.pelvador.ilife.ui.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationAppListFragment extends ListFragment
  implements
  AppPickerDialog.SelectionListener,
  LoaderManager.LoaderCallbacks<List<ConfigKeys>> {
  /** Interface to notify item updates */
  public interface AppSelectionListener {
    /** @param position The item position */
    void onItemToggled(int position);
  }

  private static final String TAG = NotificationAppListFragment.class.getSimpleName();

  /**
   * Created in onActivityCreated, so it is null before then; every handler that calls
   * adapter.getItem depends on that order.
   */
  AppItemAdapter adapter;
  /**
   * Set once permissions have been requested, by onResume or by a request result, so onResume does
   * not ask again; it is saved under "m_askPermission" so it survives recreation.
   */
  private boolean permissionAsked = false;

  /* Per item: whether it opens the app selection dialog, and the dialog mode */
  private static int[][] itemConfig = null;

  /* Config icon res ID for each item */
  private static int[] iconResIds = null;
  private static int[] labelResIds = null;

  /**
   * Returns true when the row at position is set up to pick apps, and shows AppPickerDialog unless
   * one is already open. itemConfig[position][0] > 0 marks positions 1, 3 and 9; position 3, for
   * example, gets TYPE_CALENDAR, and only position 9 passes allApps as true. The dialog reports
   * back by position through onSelectionConfirmed or onSelectionCancelled.
   */
  private boolean showSelectionDialogIfNeeded(int position) {
    ConfigKeys item = adapter.getItem(position);

    if (itemConfig[position][0] <= 0) {
      return false;
    }
    boolean allApps = (position == 9);
    FragmentManager fm = getChildFragmentManager();
    // The tag lookup keeps a second tap from stacking a second picker on top of the first.
    if (fm.findFragmentByTag("SEL_APP_LIST_DIALOG") == null) {
      AppPickerDialog dialog = AppPickerDialog.newInstance(position,
                                                                             itemConfig[position][1],
                                                                             item.packageNames,
                                                                             allApps);
      dialog.show(fm, "SEL_APP_LIST_DIALOG");
    }
    return true;
  }

  public static NotificationAppListFragment newInstance() {
    NotificationAppListFragment fragment = new NotificationAppListFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Picker rows are never toggled by a row tap; their flag changes through the picker callbacks or
   * the row's check box.
   */
  @Override
  public void onListItemClick(ListView l,
                              View v,
                              int position,
                              long id) {

    // show app selection dialog
    if(showSelectionDialogIfNeeded(position)) {
      return;
    }
    // toggle the on/off switch - and ask for permission
    ConfigKeys item = adapter.getItem(position);
    // Flips bit 0 only and leaves the other flag bits alone: flag 2 becomes 3, and 3 becomes 2.
    item.flag = ((item.flag & 1) == 1) ? item.flag & ~1 : item.flag | 1;

    // Saved by position. The loader builds rows in index order 0 to 10, so a row's position and
    // its index are the same.
    ConfigKeys.save(item, position, getActivity());
    adapter.notifyDataSetChanged();
    // Only categories 0 and 2 have permissions in requestPermissionsFor, and a request is made
    // only when the item has just been switched on.
    if (item.type == 0
        || item.type == 2) {
      // request permission if user turned
      // item on
      if ((item.flag & 1) == 1) {
        requestPermissionsFor(item.type);
      }
    }
    /* notify the fragment listener */
    Fragment frag = getParentFragment();
    // The callback reaches the parent only if the parent implements AppSelectionListener.
    if (frag instanceof NotificationAppListFragment.AppSelectionListener) {
      ((NotificationAppListFragment.AppSelectionListener) frag).onItemToggled(position);
    }
  }

  /** Request the permissions of the category */
  public void requestPermissionsFor(int category) {
    // Collects the category's permissions that are not yet granted and requests only those, with
    // code 111, which onRequestPermissionsResult handles. The map has entries for categories 0 and
    // 2 only, and every caller in this class checks for those two values first. Below API 23 (M)
    // permissions are granted at install, so nothing is requested. Example: for category 0 with
    // READ_CONTACTS already granted, only CALL_PHONE and READ_PHONE_STATE are requested; if all
    // three are granted, no request is made.
    Map<Integer, String[]> permissions = new HashMap<>();
    permissions.put(0, new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE });
    permissions.put(2, new String[] { Manifest.permission.RECEIVE_SMS });

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int i;
      String[] required = permissions.get(category);
      ArrayList<String> required2 = new ArrayList<String>();
      for (i = 0; i < required.length; i++) {
        if (PermissionChecker.checkSelfPermission(getActivity(), required[i]) != PermissionChecker.PERMISSION_GRANTED) {
          /* does not have the permission yet, need to request */
          required2.add(required[i]);
        }
      }
      if (required2.size() > 0) {
        String[] permission2Request = new String[required2.size()];
        for (i = 0; i < required2.size(); i++) {
          permission2Request[i] = required2.get(i);
        }
        DeviceUtils.requestPermissions(permission2Request, getActivity(), 111);
      }
    }
  }

  /**
   * Binds ConfigKeys rows. The icon and the fallback label come from the static arrays filled in
   * onCreate, so those arrays must be set before the first getView.
   */
  public static class AppItemAdapter extends
      ArrayAdapter<ConfigKeys> {
    private final LayoutInflater inflater;
    /* Click listener of the on/off switch */
    private View.OnClickListener clickListener = null;

    public AppItemAdapter(Context context,
                          View.OnClickListener onClickListener) {
      super(context, R.layout.item_row_notifications_list_app);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      clickListener = onClickListener;
    }

    /**
     * Replaces all rows; null leaves the adapter empty, which is what onLoaderReset relies on.
     */
    public void setItems(List<ConfigKeys> items) {
      clear();
      if (items != null) {
        addAll(items);
      }
    }

    @Override
    public int getCount() {
      return super.getCount();
    }

    @Override
    public View getView(int position,
                        View itemView,
                        ViewGroup parent) {
      ConfigKeys item = getItem(position);
      if (itemView == null) {
        itemView = inflater.inflate(R.layout.item_row_notifications_list_app,
                                    parent,
                                    false);
      }
      ImageView image = (ImageView) itemView.findViewById(R.id.img_cell_icon);
      // Indexed by item.type (the category), not by position, so every category must lie within the 11 icon
      // and label entries.
      image.setImageResource(iconResIds[item.type]);
      TextView text = (TextView) itemView.findViewById(R.id.txt_cell_text);
      String label = item.label;
      // A stored label wins; a null or empty label falls back to the category's string resource.
      if (label != null && label.length() > 0) {
        text.setText(item.label);
      } else {
        text.setText(labelResIds[item.type]);
      }

      CheckBox onOffSwitch = (CheckBox) itemView.findViewById(R.id.chk_switch);
      onOffSwitch.setChecked((item.flag & 1) == 1);
      // The shared click listener reads this tag to find which item its check box belongs to. The
      // tag is rewritten on every bind because row views are recycled.
      onOffSwitch.setTag(position);
      onOffSwitch.setOnClickListener(clickListener);

      return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
      return super.isEnabled(position);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The three tables are static and rebuilt on each onCreate. Each holds 11 entries, one per
    // category index 0 to 10, matching the loader's MAX_INDEX. In itemConfig, a value above zero
    // in column 0 means the row opens the app picker, and column 1 is the picker mode.
    itemConfig = new int[][] {
      { 0, 0 },
      { 1, AppPickerDialog.TYPE_MAIL },
      { 0, 0 },
      { 1, AppPickerDialog.TYPE_CALENDAR },
      { 0, 0 },
      { 0, 0 },
      { 0, 0 },
      { 0, 0 },
      { 0, 0 },
      { 1, AppPickerDialog.TYPE_ALL },
      { 0, 0 }
    };

    iconResIds = new int[] {
      R.drawable.ic_notifications_settings_telephone,
      R.drawable.ic_notifications_settings_mail,
      R.drawable.ic_notifications_settings_message,
      R.drawable.ic_notifications_settings_skype,
      R.drawable.ic_notifications_settings_yahoo,
      R.drawable.ic_notifications_settings_facebook,
      R.drawable.ic_notifications_settings_fb_messenger,
      R.drawable.ic_notifications_settings_gmail,
      R.drawable.ic_notifications_settings_hangouts,
      R.drawable.ic_notifications_settings_app_list,
      R.drawable.ic_notifications_settings_other
    };

    labelResIds = new int[] {
      R.string.music_setting_brightness_incoming_call,
      R.string.label_notifications_setting_mail,
      R.string.label_notifications_setting_sms,
      R.string.label_notifications_setting_skype,
      R.string.label_notifications_setting_yahoo,
      R.string.label_notifications_setting_facebook,
      R.string.label_notifications_setting_fb_messanger,
      R.string.label_notifications_setting_gmail,
      R.string.label_notifications_setting_google_hangouts,
      R.string.label_notifications_setting_app_list,
      R.string.label_notifications_setting_others
    };

    // Restores the asked-once state so a recreated fragment does not prompt again.
    if(savedInstanceState != null) {
      permissionAsked = savedInstanceState.getBoolean("m_askPermission");
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public Loader<List<ConfigKeys>> onCreateLoader(int id,
                                                 Bundle args) {
    // The id and args are ignored; every id gets a fresh NotificationAppsLoader.
    return new NotificationAppsLoader(getActivity());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Destroys loader 101, the id used by initLoader and restartLoader, so it stops calling back
    // into a fragment whose list view is gone.
    DeviceUtils.destroyLoader(getActivity(), 101);
    super.onDestroyView();
  }

  @Override
  public void onLoadFinished(Loader<List<ConfigKeys>> arg0,
                             List<ConfigKeys> items) {
    Context context = getContext();
    // A null context means the fragment is no longer attached, so the result is dropped.
    if(context == null) {
      return;
    }

    // ArrayAdapter keeps references to the same ConfigKeys objects, so the pruning below also
    // changes what the rows show.
    adapter.setItems(items);

    /* After the computing of the app lists, clean up the non-installed package names */
    int i;
    int j;
    ConfigKeys item;
    for(i=0; i<items.size(); i++) {
      item = items.get(i);
      if(9 == item.type) {
        /*
         * verify if all packages are installed on the device, any missing
         * package should be removed.
         */
        for(j=0; j<item.packageNames.size(); j++) {
          if(!DeviceUtils.isPackageInstalled(item.packageNames.get(j), context)) {
            item.packageNames.remove(j);
            // After a removal the scan starts over: j becomes -1 and the loop's j++ makes it 0, so
            // the shifted list skips nothing. Example: with [a, b] and a missing, a is removed and
            // the scan restarts on [b].
            j = -1;
          }
        }

        /*
         * if there is not app enabled, the selection should be turned
         * off.
         */
        if(item.packageNames.size() <= 0) {
          // With no apps left, the whole flag is cleared, not just bit 0. This change is only in
          // memory; it is not saved here.
          item.flag = 0;
        }
      }
    }

    /* Do processing depending on what Activity state it is in */
    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<ConfigKeys>> arg0) {
    adapter.setItems(null);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // An empty result means the request was interrupted, so nothing is recorded.
    if(grantResults.length <= 0) {
      return;
    }
    switch(requestCode) {
    case 111:
      permissionAsked = true;
      boolean showDialog = false;
      int i;
      for(i=0; i<permissions.length; i++) {
        if(PermissionChecker.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
          // A permission that is still denied and has no rationale to show counts as permanently
          // denied, which only the system settings can undo. One such permission is enough to show
          // the settings dialog.
          if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
            showDialog = true;
            break;
          }
        }
      }
      if(showDialog) {
        DialogFragment dialog = new NotificationAppListFragment.PermissionSettingsDialog();
        dialog.show(getChildFragmentManager(), "ASK_PERMISSION");
      }
      /* process the result and display warning */
      return;
    }
  }

  public void restartLoader() {
    // Reruns load 101 to pick up saved changes; the parent calls this when the fragment already
    // exists.
    LoaderManager loaderManager = getActivity().getSupportLoaderManager();
    loaderManager.restartLoader(101, null, this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(false);

    // Check box clicks toggle and save the item directly, without going through onListItemClick.
    // The picker opens only when the item has no packages, and the permission category here is the
    // row position.
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int position = (Integer) v.getTag();
        ConfigKeys item = adapter.getItem(position);
        item.flag = ((item.flag & 1) == 1) ? item.flag & ~1 : item.flag | 1;
        if(v instanceof CheckBox) {
          ((CheckBox) v).setChecked((item.flag & 1) == 1);
        }
        ConfigKeys.save(item, position, v.getContext());

        if(item.packageNames.size() <= 0) {
          // showSelectionDialogIfNeeded does nothing for rows whose itemConfig column 0 is zero.
          showSelectionDialogIfNeeded(position);
        }
        if (position == 0
            || position == 2) {
          // request permission if user turned
          // item on
          if ((item.flag & 1) == 1) {
            requestPermissionsFor(position);
          }
        }
      }
    };
    adapter = new AppItemAdapter(getActivity(), clickListener);
    /* immediately attach the list adapter */
    setListAdapter(adapter);

    // The progress indicator stays visible until onLoadFinished calls setListShown(true).
    setListShown(false);
    if (Build.VERSION.SDK_INT < 5.0) {
      getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    getListView().setDividerHeight(0);
    getListView().setDivider(null);
    // Lets the check boxes inside the rows take focus.
    getListView().setItemsCanFocus(true);
    getListView().setSelector(R.drawable.listview_selector);

    /* Initiate a load */
    Bundle loaderArgs = new Bundle();
    LoaderManager loaderManager = getActivity().getSupportLoaderManager();
    // initLoader reuses loader 101 if it already exists, so its last result is delivered again
    // rather than reloaded.
    loaderManager.initLoader(101,
                    loaderArgs,
                    this);
  }

  /**
   * Shown after a permanent denial. It cannot be dismissed with back or an outside touch, and its
   * only button opens this app's system details page on API 23 and up.
   */
  @SuppressLint("ValidFragment")
  public static class PermissionSettingsDialog extends
      DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                                                             android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
          .setIcon(R.drawable.ic_notifications_alert)
          .setTitle(R.string.dialog_title_permission_required)
          .setMessage(String.format(getString(R.string.dialog_message_permission_has_been_denied),
                                    getString(R.string.dialog_button_settings)))
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok,
                             new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
              // goto this
              // app's
              // settings
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:"
                        + getActivity().getPackageName()));
                startActivity(intent);
              }
            }
          })
          .create();
    }

  }

  @Override
  public void onResume() {
    /* Ask once for the missing permissions while notifications are enabled */
    Context context = getContext();
    WatchSettings settings = WatchSettings.getInstance(context);
    // Asks for all missing permissions at most once per fragment lifetime, recreation included,
    // and only while the global notification switch is on. permissionAsked is set even below API
    // 23, where no request is made.
    if(!permissionAsked && settings.isNotificationsEnabled()) {
      /* request permissions */
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        DeviceUtils.requestMissingPermissions(getActivity(), 111);
      }
      permissionAsked = true;
    }
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("m_askPermission", permissionAsked);
    super.onSaveInstanceState(outState);
  }

  /* Implement the notification dialog call back */
  @Override
  public void onSelectionCancelled(int category, ArrayList<String> packages) {
    // Even on cancel, the picker's package list replaces the stored one and is saved. An enabled
    // item left with no packages is switched off; an item that is off stays off even when packages
    // are added.
    ConfigKeys item = adapter.getItem(category);
    item.packageNames.clear();
    for(int i=0; i < packages.size(); i++) {
      String packageName = packages.get(i);
      item.packageNames.add(packageName);
    }
    /* remove the on-flag if packages is 0 */
    if((item.flag & 1) == 1 && item.packageNames.size() <= 0) {
      item.flag &= ~1;
      adapter.notifyDataSetChanged();
    }

    /* save the config based on index */
    ConfigKeys.save(item, category, getActivity());

    /* redraw the GUI element */
    adapter.notifyDataSetChanged();
  }

  /* Implement the item selection call back */
  @Override
  public void onSelectionConfirmed(int category, ArrayList<String> packages) {
    // Bit 0 ends up set exactly when at least one package is selected, and the other flag bits
    // stay as they were. Example: flag 0 with two packages becomes 1; flag 3 with none becomes 2.
    ConfigKeys item = adapter.getItem(category);
    item.packageNames.clear();
    for(int i=0; i < packages.size(); i++) {
      String packageName = packages.get(i);
      item.packageNames.add(packageName);
    }

    /* Selection is on when packages are selected, off otherwise */
    if(item.packageNames.size() <= 0) {
      if((item.flag & 1) == 1) {
        item.flag &= ~1;
      }
    }
    else {
      if((item.flag & 1) != 1) {
        item.flag |= 1;
      }
    }

    /* save the config based on index */
    ConfigKeys.save(item, category, getActivity());

    /* redraw the GUI element */
    adapter.notifyDataSetChanged();
  }
}
