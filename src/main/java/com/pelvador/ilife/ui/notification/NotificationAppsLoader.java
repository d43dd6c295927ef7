package com.pelvador.ilife.ui.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.ConfigKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the 11 ConfigKeys items from default shared preferences on a background thread, keeping
 * the last result so a restart delivers it without reloading.
 */
public class NotificationAppsLoader extends
    AsyncTaskLoader<List<ConfigKeys>> {
  /**
   * Must equal the length of ConfigKeys.getDefaultFlags() and of the fragment's per-row tables, or
   * the defaults lookup goes out of range.
   */
  final int MAX_INDEX = 11;

  // We hold a reference to the Loader's data here.
  List<ConfigKeys> results;

  public NotificationAppsLoader(Context context) {
    super(context);
  }

  /**
   * Called when there is new data to deliver to the client.
   */
  @Override
  public void deliverResult(List<ConfigKeys> data) {
    // A result arriving after reset is never kept; it is still stored below but not delivered
    // because the loader is not started.
    if (isReset() && data != null) {
      // The Loader has been reset; invalidate the data.
      releaseResources(data);
    }
    // Hold a reference to the old data so it doesn't get garbage
    // collected.
    // We must protect it until the new data has been delivered.
    List<ConfigKeys> oldResults = results;
    results = data;
    if (isStarted()) {
      // If the Loader is in a started state,
      // deliver the results to the client.
      super.deliverResult(data);
    }
    // Invalidate the old data as we don't need it any more.
    if (oldResults != null) {
      // Released only after the new data has been handed over, so the client never holds released
      // data.
      releaseResources(oldResults);
    }
  }

  /**
   * This is where the bulk of our work is done. This function is called in
   * a background thread and should generate a new set of data to be
   * published by the loader.
   */
  @Override
  public List<ConfigKeys> loadInBackground() {

    /* Get the notification settings from the shared preferences */
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

    List<ConfigKeys> list = new ArrayList<ConfigKeys>();
    /*
     * default flags for the items that have nothing set in the preference
     */
    int[] defaultFlags = ConfigKeys.getDefaultFlags();
    String entry;
    String key;
    ConfigKeys item;

    /* Retrieve the apps check list from the shared preference */
    for (int i = 0; i < MAX_INDEX; i++) {
      // Per-index keys, from "...SETTING0" to "...SETTING10". ConfigKeys.saveItem is expected to
      // write the same index.
      key = "MA_KEY_NOTIFICATIONS_LIST_SETTING" + i;
      entry = pref.getString(key, "");
      // An empty or absent entry means the item was never saved, so the defaults are used.
      if (entry.length() > 0) {
        item = new ConfigKeys(entry);
      } else {
        // Any default flag of 1 or more becomes just the on bit, 1.
        item = new ConfigKeys(i, defaultFlags[i] >= 1 ? 1 : 0);
        if(9 == item.type) {
          /* This app itself is selected by default */
          item.packageNames.add(getContext().getPackageName());
        }
      }
      list.add(item);
    }

    return list;
  }

  // Handles a request to cancel a load.
  @Override
  public void onCanceled(List<ConfigKeys> data) {
    super.onCanceled(data);

    // At this point we can release the resources associated with 'data'
    // if needed.
    releaseResources(data);
  }

  /**
   * Handles a request to reset the Loader.
   */
  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();

    // At this point we can release the resources associated with 'results'
    // if needed.
    if (results != null) {
      releaseResources(results);
      results = null;
    }
  }

  // Handles a request to start the Loader.
  @Override
  protected void onStartLoading() {
    if (results != null) {
      // If we currently have a result available, deliver it
      // immediately.
      deliverResult(results);
    }

    // Loads when content changed or nothing is cached. Otherwise the cached result delivered above
    // is all the client gets.
    if (takeContentChanged() || results == null) {
      // If the data has changed since the last time it was loaded
      // or is not currently available, start a load.
      forceLoad();
    }
  }

  // Handles a request to stop the Loader.
  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  /**
   * Helper function to take care of releasing resources associated with
   * an actively loaded data set.
   */
  protected void releaseResources(List<ConfigKeys> data) {

  }
}
